/*
 * Keeps one shared instance that registers a single BroadcastReceiver on the application context,
 * sends control broadcasts limited to the app's own package, and forwards the five ON_IAT_*
 * actions to whichever OnIatListener is current. Call init first: until a context is stored, send
 * drops every command and no results arrive. release unregisters the receiver and clears the
 * listener, after which init must run again.
 */
package com.jalrodex.business.service.utils.voices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalrodex.business.service.constants.Constants.ActionExtras;
import com.jalrodex.business.service.constants.Constants.Actions;
import com.jalrodex.business.service.logics.listeners.OnIatListener;

/**
 * Starts and stops dictation through broadcasts to RecorderReceiver, and hands the ON_IAT_*
 * broadcasts it sends back to the current OnIatListener on the main thread.
 */
public class EventIatManager {
    /**
     * VoiceRecorderView shows micImages[(int) (volume * 0.6f)] of 14 images, so 23 is the highest
     * volume it can show.
     */
    private static final int MAX_VOLUME = 23;

    private static EventIatManager instance;
    private Context context;
    private OnIatListener onIatListener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read once into a local, so a setOnIatListener or release running at the same time
            // cannot turn it null between the check and the calls below.
            OnIatListener listener = onIatListener;
            if (listener == null) {
                return;
            }
            String action = intent.getAction();
            if (Actions.ON_IAT_VOLUME_CHANGE.equals(action)) {
                int volume = intent.getIntExtra(ActionExtras.IAT_VOLUME, 0);
                // Clamped to 0..MAX_VOLUME, so 30 becomes 23 and -5 becomes 0, which keeps the
                // view's image index inside its 14 images.
                listener.onVolumeChanged(Math.max(0, Math.min(MAX_VOLUME, volume)));
            } else if (Actions.ON_IAT_RESULT.equals(action)) {
                // A missing isLast extra counts as false, so the partial result is not treated as
                // the final one.
                listener.onResult(intent.getStringExtra(ActionExtras.IAT_VOICE_TEXT),
                        intent.getBooleanExtra(ActionExtras.IAT_VOICE_ISLAST, false));
            } else if (Actions.ON_IAT_COMPLETE.equals(action)) {
                listener.onComplete(intent.getStringExtra(ActionExtras.IAT_VOICE_CONTENT));
            } else if (Actions.ON_IAT_ERROR.equals(action)) {
                listener.onError();
            } else if (Actions.ON_IAT_WAV_FILE_COMPLETE.equals(action)) {
                // Sent only once Constants.WAV_FILE_PATH is written; a failed WAV comes as ON_IAT_ERROR.
                listener.onWavFileComplete(0);
            }
        }
    };

    public static synchronized EventIatManager getInstance() {
        if (instance == null) {
            instance = new EventIatManager();
        }
        return instance;
    }

    /**
     * Registers on the application context (once per application) and asks RecorderReceiver to
     * create the recogniser.
     */
    public void init(Context context, OnIatListener listener) {
        this.onIatListener = listener;
        Context appContext = context.getApplicationContext();
        // Comparing with the stored application context stops repeat init calls from registering
        // the receiver twice. The listener is still replaced and INIT_IAT is sent again on every
        // call.
        if (this.context != appContext) {
            this.context = appContext;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Actions.ON_IAT_VOLUME_CHANGE);
            filter.addAction(Actions.ON_IAT_RESULT);
            filter.addAction(Actions.ON_IAT_COMPLETE);
            filter.addAction(Actions.ON_IAT_ERROR);
            filter.addAction(Actions.ON_IAT_WAV_FILE_COMPLETE);
            appContext.registerReceiver(receiver, filter);
        }
        send(Actions.INIT_IAT);
    }

    public void setOnIatListener(OnIatListener listener) {
        this.onIatListener = listener;
    }

    public void startListeningRecord() {
        send(Actions.START_IAT_RECORD);
    }

    public void stopListening() {
        send(Actions.STOP_IAT);
    }

    public void release() {
        if (context != null) {
            // Guarded by context, so a second release does not unregister an already unregistered
            // receiver, which would throw IllegalArgumentException.
            context.unregisterReceiver(receiver);
            context = null;
        }
        onIatListener = null;
    }

    private void send(String action) {
        if (context != null) {
            Intent intent = new Intent(action);
            // Limiting the broadcast to this package keeps other apps from receiving the commands.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
