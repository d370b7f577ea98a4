/*
 * Wraps the shared EventIatManager recognizer so that one recording yields both recognized text
 * and a copied audio file. It reports to an OnChatIatListener only once both have arrived.
 * Recognizer events flow into the inner onIatListener, which sets the isVoiceRegComplete and
 * isAmrComplete flags and then calls completeCurrentIat. That method delivers onComplete with the
 * file path and text, or onError with the path when the text is empty. Callers run init, then
 * startListeningRecord to reset per-recording state, then finishRecord to stop and get the
 * duration in whole seconds.
 */
package com.jalrodex.business.service.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import com.socks.library.KLog;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.utils.voices.EventIatManager;
import com.jalrodex.business.service.logics.listeners.OnIatListener;
import com.jalrodex.business.service.utils.voices.Pcm2Amr;

import java.io.File;
import java.util.Date;

public class ChatIatManager extends BroadcastReceiver {
    public static final String DEFAULT_FILENAME = "chatmoble";
    private Context context;
    private OnChatIatListener onChatIatListener;
    private String fileName = DEFAULT_FILENAME;
    /**
     * Start of the current recording in epoch milliseconds, or -1 when none is running;
     * finishRecord reads and clears it.
     */
    private long startTime = -1;
    // 是否获取到语音的文字内容
    private boolean isVoiceRegComplete = false;
    // 是否获取到语音文件
    private boolean isAmrComplete = false;
    private String currentVoiceContent;

    /**
     * Text results and errors both mark recognition as done, so a failed recognition still
     * completes, with empty content.
     */
    private OnIatListener onIatListener = new OnIatListener() {
        @Override
        public void onComplete(String content) {
            KLog.d("onComplete");
            isVoiceRegComplete = true;
            currentVoiceContent = content;
            completeCurrentIat();
            if (onChatIatListener!=null) {
                // Volume is forced to 0 after recognition ends, so the caller's last volume value
                // is not left high.
                onChatIatListener.onVolumeChanged(0);
            }
        }

        @Override
        public void onVolumeChanged(int volume) {
            if (onChatIatListener!=null) {
                onChatIatListener.onVolumeChanged(volume);
            }
        }

        @Override
        public void onError() {
            KLog.d("onError");
            isVoiceRegComplete = true;
            // Empty content makes completeCurrentIat report onError instead of onComplete.
            currentVoiceContent = "";
            completeCurrentIat();
            if (onChatIatListener!=null) {
                onChatIatListener.onVolumeChanged(0);
            }
        }

        @Override
        public void onResult(String recognizerText, boolean isLast) {
            KLog.d("onResult " + isLast + " Text: " + recognizerText);
        }

        @Override
        public void onWavFileComplete(int errorCode) {
            // Runs the copy once per recording, because only startListeningRecord clears this
            // flag.
            if (!isAmrComplete) {
                Time t = new Time();
                t.setToNow(); // 取得系统时间。
                // Appends the first 15 characters of the current time's string form, so the
                // default name becomes chatmoble followed by those characters. The name must be
                // set before get2AmrPath builds the copy target.
                fileName += t.toString().substring(0, 15);
                KLog.d("Pcm2Amr.pcm2Amr begin");
                Pcm2Amr.copyWav(Constants.WAV_FILE_PATH, get2AmrPath());
                KLog.d("Pcm2Amr.pcm2Amr end");
                isAmrComplete = true;
                completeCurrentIat();
            }
        }
    };

    public void completeCurrentIat() {
        // Whichever of the text or the file arrives second triggers delivery. Only the text flag
        // is reset here, so a later recognition result can deliver again while isAmrComplete stays
        // true.
        if (isAmrComplete && isVoiceRegComplete) {
            if (onChatIatListener != null) {
                String amrPath = getAmrFilePath();
                if (TextUtils.isEmpty(currentVoiceContent)) {
                    onChatIatListener.onError(amrPath);
                } else {
                    onChatIatListener.onComplete(amrPath, currentVoiceContent);
                }
            }
            isVoiceRegComplete = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void setOnChatIatListener(OnChatIatListener listener) {
        this.onChatIatListener = listener;
    }

    public interface OnChatIatListener {
        public void onComplete(String amrFilePath, String voiceContent);

        public void onVolumeChanged(int volume);

        void onError(String amrFilePath);
    }

    public void init(Context context, OnChatIatListener listener) {
        this.context = context;
        this.onChatIatListener = listener;
        EventIatManager.getInstance().init(context, onIatListener);
    }

    public void onResume() {
        EventIatManager.getInstance().setOnIatListener(onIatListener);
    }

    //开始录音 数据回调在onIatListener
    public void startListeningRecord() {
        // Resets all per-recording state; a name passed to setFileName before this call is
        // replaced by the default.
        fileName = DEFAULT_FILENAME;
        isAmrComplete = false;
        isVoiceRegComplete = false;
        currentVoiceContent = "";
        startTime = new Date().getTime();
        EventIatManager.getInstance().startListeningRecord();
    }

    public void cancelListening() {
        // Clearing the listener first means late recognizer callbacks are swallowed by the null
        // checks.
        setOnChatIatListener(null);
        EventIatManager.getInstance().stopListening();
        startTime = -1;
    }

    //停止录音
    public int finishRecord() {
        EventIatManager.getInstance().stopListening();
        int duration;
        if (startTime < 0) {
            duration = 0;
        } else {
            // The cast applies to the millisecond difference before the division, so 2500 ms
            // becomes 2 seconds. Clearing startTime makes a second call return 0.
            duration = (int) (new Date().getTime() - startTime) / 1000;
            startTime = -1;
        }
        return duration;
    }

    private String getAmrFilePath() {
        return get2AmrPath();
    }


    private String get2AmrPath() {
        // Builds external storage /msc/clubIat/ plus fileName plus .wav, creating the directory if
        // it is missing.
        String pathStr = Environment.getExternalStorageDirectory() + "/msc/" + "clubIat/";
        File mRecAudioPath = new File(pathStr);
        if (!mRecAudioPath.exists()) {
            mRecAudioPath.mkdirs();
        }
        pathStr += fileName + ".wav";
        return pathStr;

    }

    public void release() {
        EventIatManager.getInstance().release();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
