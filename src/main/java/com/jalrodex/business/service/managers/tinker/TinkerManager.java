package com.jalrodex.business.service.managers.tinker;

import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.app.ApplicationLike;

/**
 * Installs Tinker for the app's ApplicationLike, with Tinker's default reporters, patch listener,
 * result service and upgrade patch.
 */
public class TinkerManager {

    private static ApplicationLike applicationLike;
    private static boolean installed = false;
    /**
     * App-side settings; Tinker 1.7.7 has no fast-crash protection or upgrade retry of its own.
     */
    private static boolean fastCrashProtect = false;
    private static boolean upgradeRetryEnable = false;

    public static void setTinkerApplicationLike(ApplicationLike appLike) {
        applicationLike = appLike;
    }

    /**
     * Only remembers the request: no crash handler is installed.
     */
    public static void initFastCrashProtect() {
        fastCrashProtect = true;
    }

    public static void setUpgradeRetryEnable(boolean enable) {
        upgradeRetryEnable = enable;
    }

    /**
     * Installs Tinker once; later calls do nothing.
     */
    public static void installTinker(ApplicationLike appLike) {
        if (installed) {
            return;
        }
        TinkerInstaller.install(appLike);
        installed = true;
    }
}
