/*
 * Overlay shown while a press-to-speak button is held: it records speech through ChatIatManager,
 * animates a microphone image from volume callbacks and caps a clip at 30 seconds. The host screen
 * forwards the button's touch events to onPressToSpeakBtnTouch, which starts recording on press,
 * switches the hint as the finger moves above the button, and finishes or cancels on release. A
 * background thread counts seconds in voiceTime and posts recordTimeRunnable, which shows the last
 * seconds and stops at the limit. finishListening stores the recorded length in
 * currentVoiceLength, which the listener's onComplete reads on the main thread before handing the
 * file path and text to the VoiceRecorderCallback.
 */
package com.jalrodex.business.service.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.ChatIatManager;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.Utils;

public class VoiceRecorderView extends RelativeLayout {

    protected Drawable[] micImages;
    protected TextView recordingHint;
    protected ImageView micImage;
    protected Context context;
    protected PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    private static final int MAX_COUNTDOWN_SECOND = 5;
    /**
     * Clip limit in seconds; the countdown text appears once at most MAX_COUNTDOWN_SECOND remain,
     * that is from second 25 on.
     */
    private static final int MAX_VOICE_TIME = 30;
    private TextView recordingLeftTime;
    private View speakButton;
    /**
     * Loop flag of the counting thread, cleared by finishListening, cancelListening, ACTION_UP and
     * the limit check; the thread leaves its loop at the next check.
     */
    private boolean isCutDownThreadAlive = false;
    private Thread mThread;
    /**
     * Whole seconds since startCountDown, reset to 0 on each start; the counting thread writes it
     * and the UI thread reads it.
     */
    private long voiceTime;
    private VoiceRecorderCallback recorderCallback;
    /**
     * Set from finishRecord; onComplete delivers only when it is positive and not 401, onError
     * only when it is at least 1.
     */
    private int currentVoiceLength = 1;
    /**
     * Path last delivered to the callback, so a second completion for the same file is dropped.
     */
    private String lastAmrPath;
    private ChatIatManager chatIatManager;
    private ChatIatManager.OnChatIatListener onChatIatListener = new ChatIatManager.OnChatIatListener() {

        @Override
        public void onComplete(final String amrPath, final String voiceContent) {
            // Posted to the main looper because the callback and the toast touch the UI.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // currentVoiceLength holds the value returned by finishRecord; 401 means the
                    // recording was refused for lack of permission.
                    if (currentVoiceLength > 0 && currentVoiceLength != 401) {
                        if (amrPath.equals(lastAmrPath)) {
                            KLog.e("curr arm path is the same with last arm path, path is " + amrPath);
                            return;
                        }
                        if (recorderCallback != null) {
                            KLog.d("Get Amr File Path: " + amrPath);
                            recorderCallback.onVoiceRecordComplete(amrPath, voiceContent, currentVoiceLength);
                            lastAmrPath = amrPath;
                        }
                    } else if (currentVoiceLength == 401) {//未授权录音提示
                        ServiceUtils.showToast(R.string.recording_without_permission);
                    }
                    // Detaches the listener after every completion, so later manager events are
                    // ignored until startListening attaches it again.
                    disableIatListener();
                }
            });

        }

        @Override
        public void onVolumeChanged(int volume) {

            Message msg = new Message();
            // Scales the volume to an index into the 14 frames of micImages: volume 10 gives 6,
            // the seventh frame; volumes 0 to 23 give indexes 0 to 13.
            msg.what = (int) (volume * 0.6f);
            micImageHandler.sendMessage(msg);
        }

        @Override
        public void onError(String amrPath) {
            // Unlike onComplete, this is not posted to the main looper; it delivers an empty text
            // with the recorded length.
            if (currentVoiceLength >= 1) {
                recorderCallback.onVoiceRecordComplete(amrPath, "", currentVoiceLength);
            }
        }
    };
    /**
     * Bound to the looper of the thread that builds the view; it only carries recordTimeRunnable,
     * which removeCallbacks takes off again.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };
    protected Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages from onVolumeChanged are handled on this handler's looper, where the image
            // is swapped to the frame at msg.what.
            micImage.setImageDrawable(micImages[msg.what]);
        }
    };
    private final Runnable recordTimeRunnable = new Runnable() {
        @Override
        public void run() {


            // Example: at voiceTime 26, 30 − 26 = 4 ≤ 5, so four seconds left are shown; at 30 the
            // time passed is 0 and visibleLeftTime blanks the text.
            if ((MAX_VOICE_TIME - voiceTime) <= MAX_COUNTDOWN_SECOND) {
                visibleLeftTime(true, MAX_VOICE_TIME - voiceTime);
            }
            // At the limit the recording ends without a release: the button is unpressed, the view
            // hidden and finishListening sends the clip. A later ACTION_UP sees voiceTime equal to
            // the limit and does not finish again.
            if (voiceTime >= MAX_VOICE_TIME) {
                voiceTime = MAX_VOICE_TIME;
                isCutDownThreadAlive = false;
                handler.removeCallbacksAndMessages(null);
                if (speakButton.isPressed()) {
                    speakButton.setPressed(false);
                    setVisibility(INVISIBLE);
                }
                finishListening();
            }
        }
    };


    public VoiceRecorderView(Context context) {
        super(context);
        init(context);
    }

    public VoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoiceRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * Inflates the layout, then builds one ChatIatManager per view with a file name taken from the
     * current time, the 14 animation frames, and the wake lock and audio service that the touch
     * handling uses.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_voice_recorder, this);

        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingLeftTime = (TextView) findViewById(R.id.tv_count_down_record);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        chatIatManager = new ChatIatManager();
        chatIatManager.init(context, onChatIatListener);
        chatIatManager.setFileName(String.valueOf(System.currentTimeMillis()));

        micImages = new Drawable[]{getResources().getDrawable(R.mipmap.ease_record_animate_01),
                getResources().getDrawable(R.mipmap.ease_record_animate_02),
                getResources().getDrawable(R.mipmap.ease_record_animate_03),
                getResources().getDrawable(R.mipmap.ease_record_animate_04),
                getResources().getDrawable(R.mipmap.ease_record_animate_05),
                getResources().getDrawable(R.mipmap.ease_record_animate_06),
                getResources().getDrawable(R.mipmap.ease_record_animate_07),
                getResources().getDrawable(R.mipmap.ease_record_animate_08),
                getResources().getDrawable(R.mipmap.ease_record_animate_09),
                getResources().getDrawable(R.mipmap.ease_record_animate_10),
                getResources().getDrawable(R.mipmap.ease_record_animate_11),
                getResources().getDrawable(R.mipmap.ease_record_animate_12),
                getResources().getDrawable(R.mipmap.ease_record_animate_13),
                getResources().getDrawable(R.mipmap.ease_record_animate_14),
        };
        // Keeps the screen on while recording. It is acquired in startRecording and released on
        // ACTION_UP, a cancelled gesture or when start fails.
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Needs every event of the gesture; the callback is replaced on each call. Down, move and up
     * return true so the gesture keeps arriving here; any other action, such as a cancel, stops
     * and discards the recording and returns false.
     */
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, VoiceRecorderCallback recorderCallback) {
        speakButton = v;
        this.recorderCallback = recorderCallback;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                try {
                    // Transient focus pauses other audio for the length of the recording; the end
                    // of the gesture gives it back.
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    v.setPressed(true);
                    startRecording();
                } catch (Exception e) {
                    v.setPressed(false);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A negative Y means the finger is above the top edge of the button, which is the
                // cancel zone.
                if (event.getY() < 0) {
                    showReleaseToCancelHint();
                } else {
                    showMoveUpToCancelHint();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                KLog.d("onActionUp==>");
                // The counter is stopped before the decision below, so recordTimeRunnable cannot
                // also finish the clip.
                isCutDownThreadAlive = false;
                handler.removeCallbacks(recordTimeRunnable);
                v.setPressed(false);
                setVisibility(View.INVISIBLE);
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                audioManager.abandonAudioFocus(null);
                if (event.getY() < 0) {
                    cancelListening();
                } else {
                    // At voiceTime 30 recordTimeRunnable has already called finishListening, so
                    // this avoids a second finish.
                    if (voiceTime < MAX_VOICE_TIME) {
                        finishListening();
                    }
                }
                return true;
            default:
                v.setPressed(false);
                setVisibility(View.INVISIBLE);
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                audioManager.abandonAudioFocus(null);
                cancelListening();
                return false;
        }
    }

    /**
     * Without storage it shows a toast and returns before the wake lock or the view is touched, so
     * nothing needs undoing. A failure while starting releases the wake lock, cancels listening
     * and hides the view again.
     */
    public void startRecording() {
        if (!Utils.isSdcardExist()) {
            ServiceUtils.showToast(R.string.tips_send_voice_need_sdcard_support);
            return;
        }
        try {
            wakeLock.acquire();
            VoiceRecorderView.this.setVisibility(View.VISIBLE);
            recordingHint.setText(context.getString(R.string.move_up_to_cancel));
            recordingHint.setBackgroundColor(Color.TRANSPARENT);
            startListening();
            startCountDown();
        } catch (Exception e) {
            e.printStackTrace();
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            cancelListening();
            VoiceRecorderView.this.setVisibility(View.INVISIBLE);
            ServiceUtils.showToast(R.string.recoding_fail);
            return;
        }
    }

    /**
     * Hides the countdown, resets voiceTime and starts a new thread on each call. The thread
     * sleeps one second, then increments; it posts the runnable once at most 10 seconds remain
     * (from second 20), and the runnable only shows text from second 25.
     */
    private void startCountDown() {
        visibleLeftTime(false, 0);
        isCutDownThreadAlive = true;
        voiceTime = 0;
        mThread = new Thread() {
            @Override
            public void run() {
                while (isCutDownThreadAlive) {
                    try {
                        Thread.sleep(1000);
                        voiceTime++;
                        if ((MAX_VOICE_TIME - voiceTime) <= MAX_COUNTDOWN_SECOND * 2) {
                            handler.post(recordTimeRunnable);
                        }

                    } catch (Exception e) {
                        // An interrupt from finishListening or cancelListening ends the sleep
                        // here; the loop then sees the cleared flag and exits.
                        e.printStackTrace();
                    }
                }
            }
        };
        mThread.start();
    }


    public void showReleaseToCancelHint() {
        recordingHint.setText(context.getString(R.string.release_to_cancel));
        recordingHint.setBackgroundResource(R.drawable.ease_recording_text_hint_bg);
    }

    public void showMoveUpToCancelHint() {
        recordingHint.setText(context.getString(R.string.move_up_to_cancel));
        recordingHint.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The callback gets the elapsed seconds first, then the timer stops, and finishRecord's result
     * is kept for onComplete. Any exception ends in a send-failure toast.
     */
    public void finishListening() {
        try {
            recorderCallback.onVoiceEventActionUp(voiceTime);
            isCutDownThreadAlive = false;
            handler.removeCallbacks(recordTimeRunnable);
            currentVoiceLength = chatIatManager.finishRecord();
            if (mThread != null) {
                mThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ServiceUtils.showToast(R.string.send_failure_please);
        }
    }

    /**
     * Stops the counter and the manager without touching currentVoiceLength, which keeps its
     * previous value.
     */
    public void cancelListening() {
        isCutDownThreadAlive = false;
        handler.removeCallbacks(recordTimeRunnable);
        chatIatManager.cancelListening();
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Reattaches the listener that onComplete removed, then starts recording.
     */
    public void startListening() {
        enableIatListener();
        chatIatManager.startListeningRecord();
    }

    public void enableIatListener() {
        chatIatManager.setOnChatIatListener(onChatIatListener);
    }

    public void disableIatListener() {
        chatIatManager.setOnChatIatListener(null);
    }

    /**
     * The text is formatted with time and then blanked when time ≤ 0, so zero seconds shows
     * nothing.
     */
    public void visibleLeftTime(boolean visibleLeftTime, long time) {
        recordingLeftTime.setVisibility(visibleLeftTime ? VISIBLE : INVISIBLE);
        recordingLeftTime.setText(String.format(getResources().getString(R.string.format_left_record_second), String.valueOf(time)));
        if (time <= 0) {
            recordingLeftTime.setText("");
        }

    }

    /**
     * Implemented by the host: onVoiceEventActionUp gets the elapsed seconds when a recording is
     * finished; onVoiceRecordComplete gets the file path, the recognized text (empty after an
     * error) and the length from finishRecord.
     */
    public interface VoiceRecorderCallback {
        void onVoiceEventActionUp(long recordTime);

        void onVoiceRecordComplete(String voiceFilePath, String content, int recordTime);
    }
}
