/*
 * Checks a server for a newer APK of a given package, shows an update dialog, downloads the file
 * with the system DownloadManager into the public download directory, verifies its MD5 against the
 * server value, and opens the package installer. Control passes through checkUpdate, the server
 * callback, showDialog and one of the two dialogs, then downloadApp, then the broadcast receiver,
 * then checkMd5 and installApk. The steps share state through the fields updateAppInfo, mFile,
 * downLoadPath and mDownloadManager. downloadApp registers the receiver, and unRegisterReceiver
 * removes it.
 */
package com.jalrodex.business.service.managers;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.io.network.LogicCallback;
import com.jalrodex.business.service.io.network.TripLogicManager;
import com.jalrodex.business.service.models.ApkVersionBean;
import com.jalrodex.business.service.ui.dialog.UpdateAppDialog;
import com.jalrodex.business.service.utils.MD5Utils;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.StringUtil;
import com.jalrodex.common.utils.GsonHelper;

import java.io.File;
import java.io.IOException;

public class UpdateManager {

    /**
     * Default-shared-preferences key whose value is compared with today's
     * StringUtil.getDateByYMD(). A match suppresses the check for that day.
     */
    public static final String CANCEL_DATE_KEY = "cancel_date_key";
    /**
     * The latest server response. The download-complete receiver uses it for the MD5 check.
     */
    private ApkVersionBean updateAppInfo;
    private Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Returns early for an empty package name or a same-day cancel. Otherwise it sends version
     * code and name, device id, car type and channel from meta-data. A dialog is shown only when
     * the response parses and its resultCode is 1.
     */
    public void checkUpdate(String packgeName) {

        if (TextUtils.isEmpty(packgeName)) {
            return;
        }

        //若今日用户取消更新，今日不再提醒更新
        String cancelDate = ServiceUtils.getDefaultSharedPreferences(context).getString(CANCEL_DATE_KEY, "");
        if (cancelDate.equals(StringUtil.getDateByYMD())) {
            return;
        }

        // For a package that is not installed, these come back as 0 and null.
        int versionCode = getVersionCode(packgeName);
        String versionName = getVersionName(packgeName);
        String imei = getIMEI();
        String carType = getCarType();
        String channelId = getChannelId();
        TripLogicManager
                .getInstance()
                .checkForUpdate(carType, imei, packgeName, versionName, String.valueOf(versionCode), channelId, 0, new LogicCallback() {
                    @Override
                    public void onSuccess(String json) {
                        updateAppInfo = GsonHelper.fromJson(json, ApkVersionBean.class);
                        if (updateAppInfo != null && updateAppInfo.getResultCode() == 1) {
                            showDialog(updateAppInfo);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        System.err.print("check for update :" + msg);
                    }
                });
    }

    public int getVersionCode(String packgeName) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(packgeName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public String getVersionName(String packgeName) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(packgeName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * Reads the device id from TelephonyManager. The platform requires the phone-state permission
     * for this call.
     */
    @SuppressLint("HardwareIds")
    public String getIMEI() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public String getCarType() {
        return ServiceUtils.getMetaData(Constants.Meta.CAR_TYPE);
    }

    public String getChannelId() {
        return ServiceUtils.getMetaData(Constants.Meta.CHANNEL_ID);
    }

    /**
     * 根据版本信息弹出更新对话框
     */
    public void showDialog(ApkVersionBean updateAppInfo) {

        this.updateAppInfo = updateAppInfo;

        if (updateAppInfo != null) {
            if (updateAppInfo.getData().isIsNeedUpdate()) {
                if (updateAppInfo.getData().isIsForceUpdate()) {
                    showForceUpdateDialog(updateAppInfo);
                } else {
                    if (updateAppInfo.getData().isIsAddUpdate() || updateAppInfo.getData().isIsNeedUpdate()) {
                        showUpdateDialog(updateAppInfo);
                    }
                }
            }
        }
    }

    /**
     * On confirm, the dialog is dismissed and checkIfNeedUpdata decides what happens next. It
     * downloads when there is no valid local copy; otherwise it installs mFile, which
     * checkIfNeedUpdata has just set.
     */
    private void showUpdateDialog(ApkVersionBean updateAppInfo) {
        UpdateAppDialog updateAppDialog = new UpdateAppDialog(context);
        updateAppDialog.setUpdateAppInfo(updateAppInfo);
        updateAppDialog.setOnUpdateDialogListener(new UpdateAppDialog.OnUpdateDialogListener() {
            @Override
            public void onUpdate(ApkVersionBean appInfo) {
                updateAppDialog.dismiss();
                if (checkIfNeedUpdata(updateAppInfo)) {
                    downloadApp(updateAppInfo);
                } else {
                    installApk(mFile);
                }
            }

            @Override
            public void onForceUpdate(ApkVersionBean updateAppInfo) {

            }
        });
        updateAppDialog.show();
    }

    /**
     * Set by checkIfNeedUpdata to the expected local APK path; read when an existing valid file is
     * installed.
     */
    private File mFile;

    /**
     * The file name is the URL text after the last '/'. For example, a URL ending in
     * /files/app.apk maps to <external storage>/download/app.apk. A download is needed when that
     * file is absent or its MD5 does not match.
     */
    private boolean checkIfNeedUpdata(ApkVersionBean updateAppInfo) {
        boolean needUpdata = false;
        if (updateAppInfo != null) {
            String downLoadUrl = updateAppInfo.getData().getUrl();
            String fileName = downLoadUrl.substring(downLoadUrl.lastIndexOf("/") + 1);
            String mSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "download";
            String filePath = mSavePath + File.separator + fileName;
            mFile = new File(filePath);
            if (!mFile.exists()) {
                needUpdata = true;
            } else {
                boolean isSuccess = checkMd5(mFile, updateAppInfo);
                if (!isSuccess) {
                    needUpdata = true;
                }
            }
        }
        return needUpdata;
    }

    /**
     * In the forced dialog only onForceUpdate acts. It always downloads, without checking for an
     * existing local copy.
     */
    private void showForceUpdateDialog(ApkVersionBean updateAppInfo) {
        UpdateAppDialog updateAppDialog = new UpdateAppDialog(context);
        updateAppDialog.setUpdateAppInfo(updateAppInfo);
        updateAppDialog.setOnUpdateDialogListener(new UpdateAppDialog.OnUpdateDialogListener() {
            @Override
            public void onUpdate(ApkVersionBean updateAppInfo) {
            }

            @Override
            public void onForceUpdate(ApkVersionBean updateAppInfo) {
                downloadApp(updateAppInfo);
            }
        });
        updateAppDialog.show();
    }

    /**
     * Absolute path of the file being downloaded; the receiver reads it to check and install the
     * result.
     */
    private String downLoadPath;
    private DownloadManager mDownloadManager;

    private void downloadApp(ApkVersionBean apkversion) {

        if (apkversion != null) {
            ServiceUtils.showToast(R.string.is_updataing_app);
            String downLoadUrl = apkversion.getData().getUrl();
            String fileName = downLoadUrl.substring(downLoadUrl.lastIndexOf("/") + 1);
            String mSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "download";
            downLoadPath = mSavePath + File.separator + fileName;
            File file = new File(downLoadPath);
            // Deletes any older file of the same name so the new download does not collide with it
            // at the destination.
            if (file.exists()) {
                file.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downLoadUrl));
            MimeTypeMap singleton = MimeTypeMap.getSingleton();
            // The MIME type is looked up from the URL's file extension.
            String mimeString = singleton.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downLoadUrl));
            request.setMimeType(mimeString);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(true);

            String title;
            // Falls back to the file name when the app name is empty; otherwise the app name and
            // version name are joined with no separator.
            if (TextUtils.isEmpty(apkversion.getData().getAppName())) {
                title = fileName;
            } else {
                title = apkversion.getData().getAppName() + apkversion.getData().getVersionName();
            }
            request.setTitle(title);

            request.setDescription(context.getString(R.string.downloading));
            // This destination resolves to the same path that downLoadPath was built to point at,
            // so the receiver checks the file just downloaded.
            request.setDestinationInExternalPublicDir("/download/", fileName);
            mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            mDownloadManager.enqueue(request);
            // The enqueue id is not stored, and the receiver is registered again on every call.
            // Completion broadcasts for any download id therefore reach it.
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an insufficient-space reason gets its own toast. Every other completion goes to
            // the MD5 check of downLoadPath, and the APK is installed only when the hashes match.
            long completeDownId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                if (queryStatus(completeDownId, mDownloadManager) == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                    ServiceUtils.showToast(context.getString(R.string.error_insufficent_space));
                } else {
                    File file = new File(downLoadPath);
                    boolean checkMd5 = checkMd5(file, updateAppInfo);
                    if (checkMd5) {
                        installApk(file);
                    } else {
                        Toast.makeText(context, R.string.download_file_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Returns ERROR_INSUFFICIENT_SPACE only when the row's COLUMN_REASON holds that value. It
     * returns 0 for any other reason or when no row matches, and closes the cursor before
     * returning.
     */
    private int queryStatus(long completeDownId, DownloadManager downloadManager) {
        int status = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(completeDownId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnIndex);
            switch (reason) {
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    status = DownloadManager.ERROR_INSUFFICIENT_SPACE;
                    break;
                default:
                    break;
            }
        }
        cursor.close();
        return status;
    }

    /**
     * Returns false when the file is missing, there is no version info, or hashing throws.
     * Otherwise the server string is compared with the local hash by exact, case-sensitive
     * equality.
     */
    public boolean checkMd5(File file, ApkVersionBean updateAppInfo) {
        boolean isMatch = false;
        if (file.exists() && updateAppInfo != null && updateAppInfo.getData() != null) {
            String serverMd5 = updateAppInfo.getData().getMd5String();
            try {
                String localFileMd5 = MD5Utils.getFileMD5String(file);
                isMatch = serverMd5.equals(localFileMd5);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isMatch;
    }

    /**
     * Does nothing if the file is missing. FLAG_ACTIVITY_NEW_TASK is needed because the stored
     * context may not be an Activity.
     */
    private void installApk(File file) {
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse("file://" + file.toString());
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Exceptions are swallowed. For example, calling this when downloadApp never registered the
     * receiver makes unregisterReceiver throw IllegalArgumentException.
     */
    public void unRegisterReceiver() {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
