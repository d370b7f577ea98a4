// Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata): no service here, so it only logs its setup.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public final class TCAgent {
    private static final String TAG = "TCAgent";

    public static boolean LOG_ON = false;

    private TCAgent() {
    }

    public static void init(Context context) {
        if (LOG_ON) {
            Log.d(TAG, "init for " + context.getPackageName());
        }
    }

    public static void setReportUncaughtExceptions(boolean report) {
        if (LOG_ON) {
            Log.d(TAG, "report uncaught exceptions: " + report);
        }
    }
}
