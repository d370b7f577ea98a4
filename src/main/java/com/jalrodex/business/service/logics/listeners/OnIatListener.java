package com.jalrodex.business.service.logics.listeners;

/**
 * Receives dictation events: volume changes, partial and final text, audio file completion, and
 * errors.
 */
public interface OnIatListener {
    /**
     * 返回听写完成结果
     *
     * @param content
     */
    public void onComplete(String content);

    /**
     * 返回音量变化
     *
     * @param volume
     */
    public void onVolumeChanged(int volume);

    /**
     * 音频文件生成完成
     * @param errorCode
     */
    public void onWavFileComplete(int errorCode);

    /**
     * 出错
     */
    public void onError();

    /** 听写结果回调接口
     *
     * @param recognizerText    听写结果
     * @param isLast    是否最后一次结果
     */
    void onResult(String recognizerText, boolean isLast);
}
