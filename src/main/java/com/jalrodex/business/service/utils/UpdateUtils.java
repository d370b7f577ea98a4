/*
 * Helpers for an app self-update flow. They work out where a downloaded APK lives, check it
 * against the server's MD5, and hand it to the package installer. They also read version, device
 * and manifest-metadata values. checkIfNeedUpdata and getFile build the same path: the last
 * segment of the download URL under the external storage "download" folder. So the file one method
 * checks is the file the other returns.
 */
package com.jalrodex.business.service.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.models.ApkVersionBean;

import java.io.File;
import java.io.IOException;

public class UpdateUtils {
    public static final String CANCEL_DATE_KEY = "cancel_date_key";

    /**
     * 安装APK
     */
    public static void installApk(File file, Context context) {
        // If the file is missing, nothing happens and no error is reported to the caller.
        if (file.exists()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file://" + file.toString());
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * True only when the file exists, the bean and its data are present, and the local MD5 string
     * equals the server string exactly, case included. An IOException while hashing yields false.
     */
    public static boolean checkMd5(File file, ApkVersionBean updateAppInfo) {
        if (file.exists() && updateAppInfo != null && updateAppInfo.getData() != null) {
            String serverMd5 = updateAppInfo.getData().getMd5String();
            try {
                String localFileMd5 = MD5Utils.getFileMD5String(file);
                return serverMd5.equals(localFileMd5);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns -1 for a null or empty package name, 0 when the package is not installed, and
     * otherwise the installed versionCode.
     */
    public static int getVersionCode(String packName, Context context) {
        int versionCode = 0;
        if (TextUtils.isEmpty(packName)) {
            return -1;
        } else {
            try {
                versionCode = context.getPackageManager().getPackageInfo(packName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    /**
     * Returns "" for a null or empty package name, null when the package is not installed, and
     * otherwise the versionName.
     */
    public static String getVersionName(String packName, Context context) {
        String versionName = null;
        if (TextUtils.isEmpty(packName)) {
            return "";
        } else {
            try {
                versionName = context.getPackageManager().getPackageInfo(packName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    @SuppressLint("HardwareIds")
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public static String getCarType() {
        return ServiceUtils.getMetaData(Constants.Meta.CAR_TYPE);
    }

    public static String getChannelId() {
        return ServiceUtils.getMetaData(Constants.Meta.CHANNEL_ID);
    }


    /**
     * 判断是否需要更新
     */
    public static boolean checkIfNeedUpdata(ApkVersionBean updateAppInfo) {
        // A null bean or null data means no update, so the method returns false. Otherwise it
        // returns true when the APK is absent or its MD5 does not match.
        if (updateAppInfo != null && updateAppInfo.getData() != null) {
            String downLoadUrl = updateAppInfo.getData().getUrl();
            // A URL ending in "/app-2.apk" gives "app-2.apk". If the URL has no "/", lastIndexOf
            // returns -1, so the substring starts at 0 and the whole URL becomes the file name.
            String fileName = downLoadUrl.substring(downLoadUrl.lastIndexOf("/") + 1);
            String mSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "download";
            String filePath = mSavePath + File.separator + fileName;
            File file = new File(filePath);
            if (!file.exists() || !checkMd5(file, updateAppInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a null bean is checked. The returned File may not exist yet.
     */
    public static File getFile(ApkVersionBean updateAppInfo) {
        if (updateAppInfo == null) {
            return null;
        } else {
            String downLoadUrl = updateAppInfo.getData().getUrl();
            String fileName = downLoadUrl.substring(downLoadUrl.lastIndexOf("/") + 1);
            String mSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "download";
            String downLoadPath = mSavePath + File.separator + fileName;
            return new File(downLoadPath);
        }

    }
}
