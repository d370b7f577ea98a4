// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): recognition runs locally with Debian's pocketsphinx.
package com.iflytek.cloud;

public class Setting {

    static boolean showLog = true;

    public static void setShowLog(boolean show) {
        showLog = show;
    }
}
