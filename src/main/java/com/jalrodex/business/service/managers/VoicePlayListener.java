/*
 * Plays the local audio of one voice chat message through the speaker and reports each stage to an
 * ICompleteMediaListener. playVoice picks the path: sent messages, and received ones whose file is
 * on disk, go straight to playInternal. Otherwise a 15-second timer starts and the attachment
 * download is requested; whichever of the download callback or the timer acts first reports
 * onDownloadResult, guarded by isTimerRunning under the instance lock. The MediaPlayer is static,
 * so starting playback in any instance stops whatever another instance was playing. doCallback
 * keeps isWorking in step with the events it forwards, and after release playVoice does nothing
 * because voiceInfo is null.
 */
package com.jalrodex.business.service.managers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.socks.library.KLog;
import com.jalrodex.business.service.models.message.messageInfo.VoiceInfo;
import com.jalrodex.business.service.utils.im.HXSDKHelper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VoicePlayListener {
    /**
     * Internal event codes that doCallback maps both to an isWorking value and to one listener
     * method.
     */
    private static final int CALLBACK_COMPLETE = 5;
    private static final int CALLBACK_STOP = 4;
    private static final int CALLBACK_START = 3;
    private static final int CALLBACK_DOWNLOAD_RESULT = 2;
    private static final int CALLBACK_DOWNLOAD_START = 1;
    private VoiceInfo voiceInfo;
    private ICompleteMediaListener listener;
    /**
     * Static, so one player is shared by every instance; stopVoiceInternal releases it and sets it
     * to null, and initMedia builds a fresh one on demand.
     */
    private static MediaPlayer mediaPlayer = null;
    private AudioManager audioManager;

    /**
     * True from a start or download-start event until the next complete, stop or download-result
     * event.
     */
    private boolean isWorking = false;
    /**
     * Wait in milliseconds for a download before it is reported as failed: 15 * 1000 = 15000 ms.
     */
    public static final int DOWNLOAD_WAIT_TIME = 15 * 1000;
    private Timer timer;
    /**
     * True only while a download wait is pending; the first of the timer task or the download
     * callback to see it true reports the result, and both then clear it.
     */
    private boolean isTimerRunning;

    public VoicePlayListener(Context context, VoiceInfo voiceInfo, ICompleteMediaListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.voiceInfo = voiceInfo;
        this.listener = listener;
    }

    public VoiceInfo getVoiceInfo() {
        return voiceInfo;
    }

    /**
     * Builds a player only when none exists, routing audio to the loudspeaker on the music stream.
     */
    private void initMedia() {
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                // 切换到外放
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//设置媒体流类型
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Cancels any earlier timer first, so at most one download wait is pending; java.util.Timer
     * runs the task on its own background thread.
     */
    private void startDownloadTimer() {
        cancelDownloadTimer();
        timer = new Timer();
        timer.schedule(new DownloadTimerTask(), DOWNLOAD_WAIT_TIME);
        isTimerRunning = true;
    }

    private void cancelDownloadTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        isTimerRunning = false;
    }

    /**
     * Does nothing at all, with no callback, when the chat SDK is not initialised; callers then
     * never get onStart or onComplete.
     */
    private void playInternal() {
        if (HXSDKHelper.getInstance().isSdkInited()) {
            try {
                EMMessage message = voiceInfo.getEmMessage();
                String filePath = ((EMVoiceMessageBody) message.getBody()).getLocalUrl();
                File voiceFile = new File(filePath);
                // A missing local file ends at once with onComplete(false) rather than an
                // exception.
                if (!voiceFile.exists()) {
                    doCallback(CALLBACK_COMPLETE, voiceInfo, false);
                } else {
                    // Releases the current player without abandoning focus, because focus is
                    // requested again two lines later; initMedia then creates a new player since
                    // the field is now null.
                    stopVoiceInternal(false);
                    initMedia();
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(filePath);
                    // prepare is synchronous, so the file is read on the calling thread before
                    // playback starts.
                    mediaPlayer.prepare();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            doCallback(CALLBACK_COMPLETE, voiceInfo, true);
                        }
                    });

                    // onStart is sent before start(), so listeners see the start event even if
                    // start() then throws, which is followed by onComplete(false).
                    doCallback(CALLBACK_START, voiceInfo, true);
                    mediaPlayer.start();
                    // Read handling applies only to received messages.
                    if (message.direct() == EMMessage.Direct.RECEIVE) {
                        // 发送已读回执
                        try {
                            // The message is marked acked before the receipt is sent and set back
                            // to unacked if sending throws, so a later play can try again.
                            if (!message.isAcked()) {
                                message.setAcked(true);
                                EMMessage.ChatType chatType = message.getChatType();
                                // Read receipts go out only for one-to-one chats; group and chat
                                // room messages are only marked acked locally.
                                if (chatType != EMMessage.ChatType.GroupChat && chatType != EMMessage.ChatType.ChatRoom) {
                                    EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(), message.getMsgId());

                                }
                            }
                        } catch (Exception e) {
                            message.setAcked(false);
                        }
                        // Marks the voice message as listened even when the read receipt failed.
                        EMClient.getInstance().chatManager().setMessageListened(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                doCallback(CALLBACK_COMPLETE, voiceInfo, false);
            }
        }
    }

    public void playVoice() {
        if (voiceInfo != null) {
            EMMessage message = voiceInfo.getEmMessage();
            EMVoiceMessageBody voiceBody = (EMVoiceMessageBody) message.getBody();
            // Sent messages already have their file locally, so they skip the status and download
            // checks.
            if (message.direct() == EMMessage.Direct.SEND) {
                playInternal();
            } else {
                // A received message whose status is not SUCCESS cannot be downloaded here and
                // completes with false.
                if (message.status() == EMMessage.Status.SUCCESS) {
                    File file = new File(voiceBody.getLocalUrl());
                    if (file.exists() && file.isFile()) {
                        playInternal();
                    } else {
                        // The timer starts before the status callback is registered, so
                        // isTimerRunning is already true when a fast download result arrives.
                        startDownloadTimer();
                        doCallback(CALLBACK_DOWNLOAD_START, voiceInfo, true);
                        message.setMessageStatusCallback(new EMCallBack() {
                            @Override
                            public void onSuccess() {
                                KLog.d("EMCallBack #onSuccess");
                                // Locks on the same object as DownloadTimerTask, so only one of
                                // success, error or timeout reports a result. For example, an
                                // error at 3 s reports false and cancels the timer, and the later
                                // timeout then finds nothing to do.
                                synchronized (VoicePlayListener.this) {
                                    if (isTimerRunning) {
                                        doCallback(CALLBACK_DOWNLOAD_RESULT, voiceInfo, true);
                                    }
                                    cancelDownloadTimer();
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                KLog.d(String.format("EMCallBack #onError code=%d, msg=%s", code, "" + msg));
                                synchronized (VoicePlayListener.this) {
                                    if (isTimerRunning) {
                                        doCallback(CALLBACK_DOWNLOAD_RESULT, voiceInfo, false);
                                    }
                                    cancelDownloadTimer();
                                }
                            }

                            @Override
                            public void onProgress(int progress, String status) {
                                KLog.d(String.format("EMCallBack #onProgress progress=%d, msg=%s", progress, "" + status));
                            }
                        });
                        // When the SDK is not initialised no download is requested, and the timer
                        // reports onDownloadResult(false) after 15 s.
                        if (HXSDKHelper.getInstance().isSdkInited()) {
                            EMClient.getInstance().chatManager().downloadAttachment(message);
                        }
                    }
                } else {
                    doCallback(CALLBACK_COMPLETE, voiceInfo, false);
                }
            }
        }
    }

    /**
     * Sends onStop even when nothing was playing.
     */
    public void stopVoice() {
        stopVoiceInternal(true);
        doCallback(CALLBACK_STOP, voiceInfo, true);
    }

    private void stopVoiceInternal(boolean needAbandonFocus) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so focus is given up even when stop or release throws.
            if (needAbandonFocus) {
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    /**
     * Also true during a pending download, not only while audio plays.
     */
    public boolean isWorking() {
        return isWorking || isPlaying();
    }

    public boolean isPlaying() {
        try {
            // Exceptions from isPlaying are logged and treated as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the Timer's own thread, so onDownloadResult is called off the main thread on
     * timeout. It checks and clears isTimerRunning under the same lock as the download callbacks,
     * and ends the Timer's thread.
     */
    private class DownloadTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (VoicePlayListener.this) {
                if (isTimerRunning) {
                    doCallback(CALLBACK_DOWNLOAD_RESULT, voiceInfo, false);
                }
                cancelDownloadTimer();
            }
        }
    }

    /**
     * isWorking is updated before forwarding and even when the listener is null. For example,
     * DOWNLOAD_START sets it to true, and the later DOWNLOAD_RESULT sets it back to false.
     */
    private void doCallback(int code, VoiceInfo voiceInfo, boolean succeed) {
        switch (code) {
            case CALLBACK_START:
            case CALLBACK_DOWNLOAD_START: {
                isWorking = true;
            }
            break;
            case CALLBACK_COMPLETE:
            case CALLBACK_STOP:
            case CALLBACK_DOWNLOAD_RESULT:
                isWorking = false;
                break;
        }

        if (listener != null) {
            switch (code) {
                case CALLBACK_START:
                    listener.onStart(voiceInfo);
                    break;
                case CALLBACK_STOP:
                    listener.onStop(voiceInfo);
                    break;
                case CALLBACK_COMPLETE:
                    listener.onComplete(voiceInfo, succeed);
                    break;
                case CALLBACK_DOWNLOAD_START:
                    listener.onDownloadStart(voiceInfo);
                    break;
                case CALLBACK_DOWNLOAD_RESULT:
                    listener.onDownloadResult(voiceInfo, succeed);
                    break;
            }
        }
    }

    /**
     * stopVoice runs first so the listener still gets onStop. The timer is then cancelled, so a
     * pending timeout reports nothing once the listener is cleared.
     */
    public void release() {
        stopVoice();
        cancelDownloadTimer();
        listener = null;
        voiceInfo = null;
        // Releases a player that is still set after stopVoice, which happens when its stop call
        // threw before the field was cleared.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        mediaPlayer = null;
    }

    /**
     * Events come in pairs: onDownloadStart is followed by onDownloadResult, and onStart by
     * onComplete or onStop. onComplete(false) can also arrive alone when playback cannot begin.
     */
    public interface ICompleteMediaListener {
        void onStart(VoiceInfo voiceInfo);

        void onStop(VoiceInfo voiceInfo);

        void onComplete(VoiceInfo voiceInfo, boolean succeed);

        void onDownloadStart(VoiceInfo voiceInfo);

        void onDownloadResult(VoiceInfo voiceInfo, boolean succeed);
    }

    /**
     * No-op adapter so callers override only the events they need.
     */
    public static class SimpleCompleteMediaListener implements ICompleteMediaListener {

        @Override
        public void onStart(VoiceInfo voiceInfo) {

        }

        @Override
        public void onStop(VoiceInfo voiceInfo) {

        }

        @Override
        public void onComplete(VoiceInfo voiceInfo, boolean succeed) {

        }

        @Override
        public void onDownloadStart(VoiceInfo voiceInfo) {

        }

        @Override
        public void onDownloadResult(VoiceInfo voiceInfo, boolean succeed) {

        }

    }

}
