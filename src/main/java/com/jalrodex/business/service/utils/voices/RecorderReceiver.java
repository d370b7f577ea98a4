/*
 * Turns broadcast commands into recordings: each start builds a new Recording, which PcmRecorder
 * drives as its listener and which also listens to the shared recogniser. That one object links
 * the microphone samples to recognition and turns both into app broadcasts. The recogniser is
 * created on the first init or start that succeeds, and this receiver reuses it after that. A stop
 * only clears the recording PcmRecorder wants; the end callbacks then arrive on the reading
 * thread.
 */
package com.jalrodex.business.service.utils.voices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.socks.library.KLog;
import com.jalrodex.business.service.constants.Constants.ActionExtras;
import com.jalrodex.business.service.constants.Constants.Actions;

/**
 * Registered by ServiceAppLike for START_IAT_RECORD, STOP_IAT and INIT_IAT. Each recording feeds
 * PcmRecorder's samples to the iFlytek recogniser and reports volume, text, errors and the WAV file
 * as the ON_IAT_* broadcasts, which EventIatManager receives.
 */
public class RecorderReceiver extends BroadcastReceiver {
    private SpeechRecognizer recognizer;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();
        if (Actions.INIT_IAT.equals(action)) {
            initRecognizer(appContext);
        } else if (Actions.START_IAT_RECORD.equals(action)) {
            initRecognizer(appContext);
            // A new Recording on each start matters because PcmRecorder tells recordings apart by
            // listener identity, so a start right after a stop ends the old recording and begins
            // this one. recognizer may still be null here, and Recording then skips recognition.
            PcmRecorder.getInstance().start(new Recording(appContext, recognizer));
        } else if (Actions.STOP_IAT.equals(action)) {
            PcmRecorder.getInstance().stop();
        }
    }

    private void initRecognizer(Context context) {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createRecognizer(context, new InitListener() {
                @Override
                public void onInit(int code) {
                    KLog.d("SpeechRecognizer init code " + code);
                }
            });
            if (recognizer != null) {
                // Matches the recogniser to PcmRecorder's 16 kHz samples; this is set only when
                // the recogniser is made.
                recognizer.setParameter("sample_rate", String.valueOf(PcmRecorder.SAMPLE_RATE));
            }
        }
    }

    /**
     * One recording: PcmRecorder calls it on its reading thread, the recogniser on its own.
     */
    private static class Recording implements PcmRecorder.OnPcmListener, RecognizerListener {
        private final Context context;
        private final SpeechRecognizer iat;
        /**
         * Gathers every partial result so that ON_IAT_COMPLETE carries the whole text.
         */
        private final StringBuilder content = new StringBuilder();

        Recording(Context context, SpeechRecognizer iat) {
            this.context = context;
            this.iat = iat;
        }

        @Override
        public void onRecordStart() {
            if (iat != null) {
                iat.startListening(this);
            }
        }

        @Override
        public void onPcmData(byte[] data, int length) {
            if (iat != null) {
                iat.writeAudio(data, 0, length);
            }
        }

        @Override
        public void onRecordEnd(boolean wavWritten) {
            // Without a WAV or a recogniser no text can follow, so the text half fails here.
            if (!wavWritten || iat == null) {
                send(new Intent(Actions.ON_IAT_ERROR));
            }
            // A successful recording sends no error here; the text outcome comes from the
            // recogniser's onResult or onError.
            if (iat != null) {
                iat.stopListening();
            }
            // With no recogniser but a written WAV, both ON_IAT_ERROR and this broadcast are sent,
            // in that order.
            if (wavWritten) {
                send(new Intent(Actions.ON_IAT_WAV_FILE_COMPLETE));
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            send(new Intent(Actions.ON_IAT_VOLUME_CHANGE).putExtra(ActionExtras.IAT_VOLUME, volume));
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            String text = results.getResultString();
            content.append(text);
            send(new Intent(Actions.ON_IAT_RESULT).putExtra(ActionExtras.IAT_VOICE_TEXT, text)
                    .putExtra(ActionExtras.IAT_VOICE_ISLAST, isLast));
            // Only the last result sends ON_IAT_COMPLETE, with all results joined; for example,
            // results "a" then "b" (last) give the content "ab".
            if (isLast) {
                send(new Intent(Actions.ON_IAT_COMPLETE).putExtra(ActionExtras.IAT_VOICE_CONTENT, content.toString()));
            }
        }

        @Override
        public void onError(SpeechError error) {
            KLog.d("SpeechRecognizer error " + error.getErrorCode() + " " + error.getErrorDescription());
            send(new Intent(Actions.ON_IAT_ERROR));
        }

        private void send(Intent intent) {
            // Limits the broadcast to this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
