/*
 * Downloads an app update through the system DownloadManager and installs it once the download
 * finishes and its MD5 matches the version data. onStartCommand reads the version bean from the
 * intent extra and passes it to downloadApp. downloadApp deletes any earlier file with the same
 * name, enqueues the request into the public download directory and registers the completion
 * receiver. The receiver reacts only to the id held in currentDownloadId and unregisters itself.
 * It then checks the reason column for insufficient space, and otherwise verifies and installs the
 * file before stopping the service.
 */
package com.jalrodex.business.service.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.ApkVersionBean;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.UpdateUtils;

import java.io.File;

public class UpdateService extends Service {
    /**
     * Intent extra key under which the caller puts a serializable ApkVersionBean.
     */
    private static final String APK_VERSION_BEAN = "ApkVersionBean";
    /**
     * Holds only the latest enqueue id. A later downloadApp call replaces it, after which
     * completion of the earlier download is ignored by the receiver.
     */
    private long currentDownloadId;
    private DownloadManager mDownloadManager;
    private String downLoadPath;
    private ApkVersionBean apkversion;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the extra is absent, and the next line rejects it.
            long downId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downId != -1 && downId == currentDownloadId) {
                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    unRegisterReceiver();
                    // Passes the field; queryStatus fetches the system service itself if it is
                    // null.
                    int statusFlag = queryStatus(downId, mDownloadManager);
                    // This branch shows a message without calling stopSelf. stopSelf is reached
                    // only after the install or the error toast.
                    if (statusFlag == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                        ServiceUtils.showToast(context.getString(R.string.error_insufficent_space));
                    } else {
                        File file = new File(downLoadPath);
                        // The file at the path built in downloadApp is checked against the bean
                        // saved in the same call. On a mismatch, an error toast is shown instead
                        // of installing.
                        if (UpdateUtils.checkMd5(file, apkversion)) {
                            UpdateUtils.installApk(file, context);
                        } else {
                            Toast.makeText(context, R.string.download_file_error, Toast.LENGTH_SHORT).show();
                        }
                        stopSelf();
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            ApkVersionBean versionBean = (ApkVersionBean) intent.getSerializableExtra(APK_VERSION_BEAN);
            downloadApp(versionBean);
        }
        // A null intent, as delivered when a sticky service is restarted, starts no download.
        return START_STICKY;
    }


    public void downloadApp(ApkVersionBean apkversion) {
        if (apkversion != null) {
            this.apkversion = apkversion;
            ServiceUtils.showToast(R.string.is_updataing_app);
            String downLoadUrl = apkversion.getData().getUrl();
            // Takes the text after the last slash, e.g. a URL ending in /pkg/app-2.apk gives
            // app-2.apk. A URL with no slash yields the whole string, since lastIndexOf returns -1
            // and the substring starts at 0.
            String fileName = downLoadUrl.substring(downLoadUrl.lastIndexOf("/") + 1);
            String mSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "download";
            downLoadPath = mSavePath + File.separator + fileName;
            File file = new File(downLoadPath);
            // Deleting the earlier file frees the name for the new download, so the later MD5
            // check reads the fresh file.
            if (file.exists()) {
                file.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downLoadUrl));
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downLoadUrl));
            request.setMimeType(mimeString);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(true);
            String title;
            if (TextUtils.isEmpty(apkversion.getData().getAppName())) {
                title = fileName;
            } else {
                // Name and version are joined with no separator, e.g. App and 1.2 give App1.2.
                title = apkversion.getData().getAppName() + apkversion.getData().getVersionName();
            }
            request.setTitle(title);
            request.setDescription(getString(R.string.downloading));
            // Must stay consistent with downLoadPath above, because the receiver reads that path
            // for the MD5 check and the install.
            request.setDestinationInExternalPublicDir("/download/", fileName);
            mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            currentDownloadId = mDownloadManager.enqueue(request);
            registerReceiver(receiver, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private int queryStatus(long id, DownloadManager downloadManager) {
        if (downloadManager == null) {
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        }
        // Only the insufficient-space reason is mapped. Any other reason, or no row, yields 0,
        // which sends the caller on to the MD5 check.
        int statusMsg = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int columnReason = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_REASON));
                switch (columnReason) {
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        statusMsg = DownloadManager.ERROR_INSUFFICIENT_SPACE;
                        break;
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if the query or the column lookup
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return statusMsg;
    }

    private void unRegisterReceiver() {
        try {
            // Caught because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
