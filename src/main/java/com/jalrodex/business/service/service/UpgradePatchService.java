/*
 * Checks the backend for a hot patch for the installed base build, downloads it with the system
 * DownloadManager and hands it to Tinker, then stops itself. onCreate records the build's base and
 * patch versions and asks the server. A usable offer is stored in downloadInfo, and the download
 * is enqueued into the tinkerPatch cache directory. A broadcast receiver waits for the completion
 * event carrying the enqueued id. It then checks the MD5 on a worker thread and passes the file
 * path to Tinker. The same validity check, patchInvalid, runs before download, on completion and
 * before apply, so every stage reads the shared downloadInfo and currentPatchInfo fields.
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
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.socks.library.KLog;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.io.network.LogicCallback;
import com.jalrodex.business.service.io.network.TripLogicManager;
import com.jalrodex.business.service.managers.tinker.config.BaseBuildInfo;
import com.jalrodex.business.service.managers.tinker.config.BuildInfo;
import com.jalrodex.business.service.models.PatchResult;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.thread.CoreManager;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.utils.GsonHelper;

import java.io.File;
import java.io.IOException;

/**
 * 检验并下载补丁服务。
 */
public class UpgradePatchService extends Service {

    private static final String TAG = "UpgradePatchService";
    /**
     * Resolved once when the class loads; isInsideSaveDir compares file paths against the
     * canonical form of this directory.
     */
    private static final File SAVE_DIR = new File(ServiceUtils.getDiskCacheDir(), "tinkerPatch");

    /**
     * Null until the server check succeeds; patchInvalid treats null as no patch, so a broadcast
     * arriving before then is rejected.
     */
    private DownloadInfo downloadInfo;
    private PatchInfo currentPatchInfo;
    /**
     * Id returned by enqueue; the receiver ignores completion broadcasts for any other id.
     */
    private long currentDownId;
    private DownloadManager downloadManager;
    private DownloadReceiver receiver;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before upgrade, because needUpgradePatch compares the server offer against this
        // snapshot.
        currentPatchInfo = getCurrentPatchInfo();
        upgrade();
    }

    private PatchInfo getCurrentPatchInfo() {
        PatchInfo patchInfo = new PatchInfo();
        patchInfo.basePkgVersion = BaseBuildInfo.BASE_VERSION;
        patchInfo.patchVersion = BuildInfo.PATCH_VERSION;
        if (ServiceUtils.isTestEnv()) {
            ServiceUtils.showToast(String.format(">" + "只有测试妹纸看得到的弹框" + "<\n\n" + "当前应用版本: %1$s\n" + "当前补丁版本: %2$s",
                    patchInfo.basePkgVersion, patchInfo.patchVersion));
        }
        return patchInfo;
    }

    /**
     * Sends the manifest channel id, package name and base version, and maps the JSON reply into a
     * DownloadInfo; an unparsable reply or one without data both fail with code -1.
     */
    private void checkUpgradePatchByService(final ICallback<DownloadInfo> callback) {
        String carChannelId = ServiceUtils.getMetaData(Constants.Meta.CHANNEL_ID);
        String pkgName = getPackageName();
        String pkgVersion = BaseBuildInfo.BASE_VERSION;
        TripLogicManager.getInstance().checkUpgradePatch(carChannelId, pkgName, pkgVersion, new LogicCallback() {
            @Override
            public void onSuccess(String result) {
                PatchResult patchResult = GsonHelper.fromJson(result, PatchResult.class);
                if (null == patchResult) {
                    if (ServiceUtils.isTestEnv()) {
                        KLog.d("devTester", "Json解析失败");
                    }
                    callback.onFailed(-1, "patch result parse failed");
                    return;
                }

                if (null == patchResult.getData()) {
                    if (ServiceUtils.isTestEnv()) {
                        KLog.d("devTester", "没有拉取到补丁");
                    }
                    callback.onFailed(-1, "patch isn't exist");
                    return;
                }

                PatchInfo servicePatch = new PatchInfo();
                servicePatch.patchVersion = patchResult.getData().getPatchVersion();
                servicePatch.basePkgVersion = patchResult.getData().getPackageVersion();

                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.servicePatch = servicePatch;
                // The file name is everything after the last slash, e.g. a URL ending in
                // /p/patch_3.apk gives patch_3.apk; with no slash, lastIndexOf is -1 and the whole
                // URL becomes the name.
                downloadInfo.downloadUrl = patchResult.getData().getFile();
                // A missing URL leaves no file name; patchInvalid then rejects the patch.
                downloadInfo.fileName = downloadInfo.downloadUrl == null ? null : downloadInfo.downloadUrl.substring(downloadInfo.downloadUrl.lastIndexOf("/") + 1);
                downloadInfo.patchMD5 = patchResult.getData().getMd5();

                callback.onSuccess(downloadInfo);
            }

            @Override
            public void onFailure(String msg) {
                if (ServiceUtils.isTestEnv()) {
                    KLog.d("devTester", "拉取补丁失败: " + msg);
                }
                callback.onFailed(-1, msg);
            }
        });
    }

    private void upgrade() {
        checkUpgradePatchByService(new ICallback<DownloadInfo>() {
            @Override
            public void onSuccess(DownloadInfo result) {
                // Kept in a field so the receiver and applyPatch, which run later, see the same
                // offer.
                downloadInfo = result;
                downloadPatch();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                KLog.d(TAG, "Check patch failed, errorCode: " + errorCode + " msg: " + errorMessage);
            }
        });
    }

    /**
     * 用系统的下载功能以及广播来实现下载。
     */
    private void downloadPatch() {
        // Checked before registering the receiver, so a rejected offer stops the service without
        // leaving a receiver registered.
        if (patchInvalid()) {
            if (ServiceUtils.isTestEnv()) {
                KLog.d("devTester", "不存在补丁或已是最新补丁");
            }
            stopSelf();
            return;
        }

        receiver = new DownloadReceiver();
        // Registered before enqueue so the completion broadcast cannot arrive unheard.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        String downloadUrl = downloadInfo.downloadUrl;
        String fileName = downloadInfo.fileName;
        File saveFile = new File(SAVE_DIR, fileName);
        // Removes a file left by an earlier run at the same destination path before the new
        // download targets it.
        if (saveFile.exists()) {
            saveFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // Hidden notification and no Downloads UI entry keep the download invisible to the user.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        request.setDestinationUri(Uri.fromFile(saveFile));
        if (ServiceUtils.isTestEnv()) {
            KLog.d("devTester", "定义保存路径: " + saveFile);
        }

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (ServiceUtils.isTestEnv()) {
            KLog.d("devTester", "开始下载补丁");
        }
        currentDownId = downloadManager.enqueue(request);
    }

    /**
     * Revalidates the offer, then runs on the worker thread only after the MD5 check passed.
     */
    private void applyPatch() {
        if (!patchInvalid()) {
            File file = new File(SAVE_DIR, downloadInfo.fileName);
            if (ServiceUtils.isTestEnv()) {
                KLog.d("devTester", "开始加载补丁: " + file.getAbsolutePath());
                KLog.d("devTester", "补丁" + (file.exists() ? "存在" : "不存在"));
            }
            // Tinker receives the absolute path of the downloaded file and takes over patching
            // from here.
            TinkerInstaller.onReceiveUpgradePatch(getApplicationContext(), file.getAbsolutePath());
        }
    }

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                final long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // -1 is the default when the extra is absent; either case, or another download's
                // id, is ignored and leaves the receiver registered.
                if (downId == -1 || downId != currentDownId) {
                    return;
                }

                // Unregistered as soon as the matching broadcast arrives, so this download is
                // handled once.
                unregisterReceiver(this);

                if (patchInvalid()) {
                    stopSelf();
                    return;
                }

                // Only an insufficient-space reason blocks the apply step; any other reason
                // proceeds to the MD5 check.
                if (queryStatus(downId, downloadManager) != DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                    if (ServiceUtils.isTestEnv()) {
                        KLog.d("devTester", "补丁下载完成");
                    }
                    // Hashing the file is posted to the CoreManager work thread rather than done
                    // inside onReceive.
                    CoreManager.getWorkThread().postToWorker(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(SAVE_DIR, downloadInfo.fileName);
                            if (ServiceUtils.checkMd5(file, downloadInfo.patchMD5)) {
                                applyPatch();
                            } else if (ServiceUtils.isTestEnv()) {
                                KLog.d("devTester", "补丁验证MD5失败");
                            }
                            // The service stops whether or not the MD5 matched.
                            stopSelf();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true when there is no offer, the offer is not newer, the URL or MD5 is empty, or the
     * file name would not land directly in SAVE_DIR.
     */
    private boolean patchInvalid() {
        boolean invalid = false;
        if (downloadInfo == null || !downloadInfo.needUpgradePatch(currentPatchInfo)) {
            invalid = true;
        } else {
            if (TextUtils.isEmpty(downloadInfo.downloadUrl) || TextUtils.isEmpty(downloadInfo.patchMD5)) {
                invalid = true;
                KLog.d(TAG, "patch download url or md5 is empty");
            } else if (!isInsideSaveDir(downloadInfo.fileName)) {
                invalid = true;
                KLog.d(TAG, "patch file name is invalid");
            }
        }
        return invalid;
    }

    /**
     * Canonical paths resolve components such as "..". For example, "patch.apk" has SAVE_DIR as
     * its parent and passes, "../x.apk" resolves above it and fails, and "a/b.apk" has parent
     * SAVE_DIR/a and fails. An IOException also fails.
     */
    private static boolean isInsideSaveDir(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        try {
            File dir = SAVE_DIR.getCanonicalFile();
            File file = new File(dir, fileName).getCanonicalFile();
            return dir.equals(file.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns ERROR_INSUFFICIENT_SPACE only when the download's reason column holds that value;
     * otherwise, including when there is no row, it returns 0. A null manager is replaced by the
     * system service.
     */
    private int queryStatus(long downId, DownloadManager downManager) {
        int status = 0;
        DownloadManager manager = downManager == null ? (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE) : downManager;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downId);
        Cursor cursor = null;
        try {
            cursor = manager.query(query);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(columnIndex);
                KLog.d("devTester", "下载状态: " + reason);
                switch (reason) {
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        status = DownloadManager.ERROR_INSUFFICIENT_SPACE;
                        break;
                }
            }
        } finally {
            // The cursor is closed even if reading it throws.
            if (null != cursor) {
                cursor.close();
            }
        }
        return status;
    }

    private class PatchInfo {
        private int patchVersion;
        private String basePkgVersion;
    }

    private class DownloadInfo {
        private PatchInfo servicePatch;
        private String downloadUrl;
        private String fileName;
        private String patchMD5;

        /**
         * True only when the server's base version equals BaseBuildInfo.BASE_VERSION and its patch
         * number is strictly higher. For example, current 3 and server 4 on the same base gives
         * true, while server 3 or a different base gives false.
         */
        private boolean needUpgradePatch(PatchInfo currentPatch) {
            boolean result = false;

            if(servicePatch == null || currentPatch == null){
                result = false;
            }else if(BaseBuildInfo.BASE_VERSION.equals(servicePatch.basePkgVersion) && currentPatch.patchVersion < servicePatch.patchVersion){
                result = true;
            }

            return result;
        }

    }
}
