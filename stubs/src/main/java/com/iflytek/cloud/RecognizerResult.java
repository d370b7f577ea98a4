// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): recognition runs locally with Debian's pocketsphinx.
package com.iflytek.cloud;

/**
 * The result string is the recognised text itself (not iFlytek's JSON); empty for silence.
 */
public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
