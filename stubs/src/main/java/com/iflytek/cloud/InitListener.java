// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): recognition runs locally with Debian's pocketsphinx.
package com.iflytek.cloud;

public interface InitListener {
    /**
     * @param code 0 on success
     */
    void onInit(int code);
}
