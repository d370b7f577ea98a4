/*
 * Keeps the application context and a main-thread Handler in static fields, and offers helpers
 * built on them. These cover toasts, posting tasks to the main thread, resource strings,
 * preferences, metadata, lock-screen and foreground checks, image URL variants, the cache
 * directory, MD5 checks, MIUI detection and ellipsizing. initUtils must be called first: methods
 * that read mContext or mainHandler fail with a null before that.
 */
package com.jalrodex.business.service.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ServiceUtils {
    private static Context mContext;
    private static SharedPreferences sharedPreferences;
    private static Handler mainHandler;
    public static void initUtils(Context context) {
        // The context lives for the whole process and getApp casts it to Application, so it must
        // be the application context.
        mContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static Application getApp() {
        return (Application) mContext;
    }

    public static String getMetaData(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key gives whatever the bundle returns for it, not ""; "" is returned only
            // for an empty key or a failed package lookup.
            return appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // Uses a fixed file name, separate from the package-named file behind getSharePreferences.
        return context.getSharedPreferences("allIn", Context.MODE_PRIVATE);
    }

    private static Toast mainToast;

    /**
     * Runs on the main thread, so it can be called from any thread. One Toast is created lazily
     * and reused, so a new message replaces the text of a toast still showing instead of queuing
     * another.
     */
    public static void showToast(final String toast) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mainToast == null) {
                    mainToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
                }
                mainToast.setText(toast);
                mainToast.show();
            }
        });
    }

    public static void showToast(@StringRes int resId) {
        showToast(mContext.getString(resId));
    }

    public static void post(Runnable task) {
        mainHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    public static void removeTask(Runnable task) {
        // A null task is ignored.
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
    }

    /**
     * 根据imagetype获取大图标小图片
     *
     * @param oriUrl    url值
     * @param imageType "_big" "_small"
     */
    public static String getImagePathByType(String oriUrl, String imageType) {
        // Only URLs starting with "http" are rewritten; null, empty or other input comes back as
        // given. For example, ".../a/pic.jpg" with "_small" becomes ".../a/pic_small.jpg".
        String retUrl = oriUrl;
        if (oriUrl != null && !oriUrl.isEmpty()
                && imageType != null && !imageType.isEmpty()
                && oriUrl.startsWith("http")) {
            int lastPos = oriUrl.lastIndexOf('/');

            if (lastPos <= 0) {
                return oriUrl;
            }

            String fileFullName = oriUrl.substring(lastPos + 1);
            if (fileFullName == null || fileFullName.isEmpty()) {
                return oriUrl;
            }

            // 拆分name，.
            String[] name = fileFullName.split("\\.");
            // The file name must contain exactly one dot; "pic" or "pic.min.jpg" leaves the URL
            // unchanged.
            if (name.length != 2) {
                return oriUrl;
            }
            retUrl = oriUrl.substring(0, lastPos + 1) + name[0] + imageType + "." + name[1];
        }
        KLog.d(String.format("#getImagePathByType: oriUrl:%s, retUrl:%s", oriUrl, retUrl));
        return retUrl;
    }

    public static String getString(@StringRes int resId) {
        return mContext.getString(resId);
    }

    public static String getString(@StringRes int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }

    public static SharedPreferences getSharePreferences() {
        // Created once on first use and cached; it uses a file named after the package.
        if (sharedPreferences == null) {
            sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public static boolean isLockScreenOn() {
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    public static boolean isForegroundApp() {
        boolean result = false;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
        // Stops at this process's entry, and only IMPORTANCE_FOREGROUND counts as true. If the
        // process is not listed, the result stays false.
        for (ActivityManager.RunningAppProcessInfo processInfo : infoList) {
            if (processInfo.pid == android.os.Process.myPid()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    public static boolean isTestEnv() {
        // Compares the app_env string resource with Constants.Env.TES.
        return Constants.Env.TES.equals(getString(R.string.app_env));
    }

    public static String getDiskCacheDir() {
        String cachePath;
        // Uses the external cache when external storage is mounted or not removable; otherwise it
        // uses the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = mContext.getExternalCacheDir().getPath();
        } else {
            cachePath = mContext.getCacheDir().getPath();
        }
        return cachePath;
    }


    public static boolean checkMd5(File file, String targetMd5) {
        boolean result = false;
        // An empty target or a missing file gives false without hashing; a read error is printed
        // and also gives false.
        if ((!TextUtils.isEmpty(targetMd5)) && file.exists()) {
            String localFileMd5;
            try {
                localFileMd5 = MD5Utils.getFileMD5String(file);
                result = targetMd5.equals(localFileMd5);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 适用于所有安卓设备
     * 判断小米手机
     */
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";


    /**
     * Reports MIUI when any of the three build properties is present; if the properties cannot be
     * read, the result is false.
     */
    public static boolean isMIUI() {
        boolean result = false;
        try {
            BuildProperties prop = BuildProperties.newInstance();
            return prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                    || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                    || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
        } catch (final IOException e) {
            result =  false;
        }

        return result;

    }

    /*-----------截取字符串-----------------*/
    /**
     * 省略处理
     */
    public static String ellipsis(String str, int specificlength) {
        String newStr = "";
        // For example, "hello" with length 3 gives "hel" plus the ellipsis string. A length at or
        // above the string's length returns it unchanged, and an empty string or a length of 0 or
        // less gives "".
        if (TextUtils.isEmpty(str) || specificlength <= 0) {
            return "";
        }
        if (specificlength >= str.length()) {
            return str;
        }
        newStr += str.substring(0, specificlength);
        newStr += getString(R.string.ellipsis);
        return newStr;
    }
    /*-----------截取字符串-----------------*/
}
