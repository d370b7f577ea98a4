// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): recognition runs locally with Debian's pocketsphinx.
package com.iflytek.cloud;

public interface RecognizerListener {
    /**
     * @param volume 0..30, from the loudness of data
     */
    void onVolumeChanged(int volume, byte[] data);

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);
}
