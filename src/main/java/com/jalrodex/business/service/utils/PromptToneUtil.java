/*
 * Plays the message sound only when the screen is not locked, the app is in the foreground, and at
 * least three seconds have passed since the last sound played.
 */
package com.jalrodex.business.service.utils;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.SoundPoolManager;

public class PromptToneUtil {

    private static final long TIMES = 3000;
    private static long mStartTime;

    private PromptToneUtil() {

    }

    public static void playPromptTone() {
        if (ServiceUtils.isLockScreenOn() || !ServiceUtils.isForegroundApp()) {
            return;
        }
        final long endTime = System.currentTimeMillis();
        // mStartTime starts at 0, so the first call passes. A call 2000 ms after a played sound
        // returns silently, and blocked calls do not move the window.
        if (endTime - mStartTime < TIMES) {
            return;
        }
        mStartTime = endTime;
        SoundPoolManager.getInstance(ServiceUtils.getApp()).play(R.raw.sound_message_reviced);
    }
}
