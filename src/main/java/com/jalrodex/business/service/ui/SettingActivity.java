/*
 * Shows a settings screen with two buttons that open the appointment list and the push message
 * history, and a button that checks for a newer app version. The check shows a progress dialog,
 * waits one second, then sends the installed version details to TripLogicManager. The JSON reply
 * is parsed into an ApkVersionBean, which is kept in updateAppInfo. With no update needed, only a
 * toast appears. Otherwise a forced or a normal update dialog opens. Confirming an update either
 * starts UpdateService with the bean or installs an APK file that is already on disk.
 */
package com.jalrodex.business.service.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.io.network.LogicCallback;
import com.jalrodex.business.service.io.network.TripLogicManager;
import com.jalrodex.business.service.models.ApkVersionBean;
import com.jalrodex.business.service.service.UpdateService;
import com.jalrodex.business.service.ui.appointment.AppointmentListActivity;
import com.jalrodex.business.service.ui.dialog.UpdateAppDialog;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.UpdateUtils;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.OnClickForward;
import com.jalrodex.common.utils.GsonHelper;
import com.jalrodex.common.utils.Utils;

import java.io.File;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends ToolbarActivity {


    /**
     * Extra key under which the bean is passed to UpdateService.
     */
    private static final String APK_VERSION_BEAN = "ApkVersionBean";

    private ApkVersionBean updateAppInfo;
    @Override
    protected void setupToolbar() {
        toolbar.setTitle(R.string.title_setting);
    }

    @OnClickForward(value = R.id.btn_message_list, target = AppointmentListActivity.class)
    void onAppointmentListClick() {
    }

    @OnClickForward(value = R.id.btn_message_push_history, target = PushMessageListActivity.class)
    void onMessagePushListClick() {
    }

    @OnClick(R.id.btn_setting_check_version)
    void onCheckNewVersionClick() {
        showProgressDialog(R.string.is_check_new_version);
        // The progress dialog stays up during the one-second delay before the check starts.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkClickUpdate(getPackageName());
            }
        }, 1000);
    }

    /**
     * An empty package name does nothing. Without a network, the progress closes and a toast is shown.
     */
    public void checkClickUpdate(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            if (!Utils.isNetAvailable(this)) {
                dismissProgressDialog();
                showToast(getString(R.string.net_not_gelivble));
            } else {
                // Sends the installed version code and name with the car type, IMEI and channel
                // id. The 0 argument is passed as given.
                int versionCode = UpdateUtils.getVersionCode(packageName, this);
                final String version = UpdateUtils.getVersionName(packageName, this);
                TripLogicManager.getInstance()
                    .checkForUpdate(UpdateUtils.getCarType(), UpdateUtils.getIMEI(this), packageName, version, String.valueOf(versionCode), UpdateUtils.getChannelId(), 0, new LogicCallback() {
                        @Override
                        public void onSuccess(String result) {
                            dismissProgressDialog();
                            // A reply that cannot be parsed, or that has no data, is treated the
                            // same as "already newest".
                            updateAppInfo = GsonHelper.fromJson(result, ApkVersionBean.class);
                            if (updateAppInfo == null || updateAppInfo.getData() == null || !updateAppInfo.getData().isIsNeedUpdate()) {
                                ServiceUtils.showToast(R.string.is_newest_version);
                                return;
                            }
                            showDialog(updateAppInfo);
                        }

                        @Override
                        public void onFailure(String msg) {
                            dismissProgressDialog();
                            System.err.print("check for update :" + msg);
                            ServiceUtils.showToast(R.string.toast_check_version_failed);

                        }
                    });
            }
        }
    }
    private void showDialog(ApkVersionBean updateAppInfo) {
        if (updateAppInfo == null) {
            return;
        }
        this.updateAppInfo = updateAppInfo;
        // The force flag decides the dialog. Force update opens the dialog whose only active
        // action is onForceUpdate, while other cases open the normal dialog.
        if (updateAppInfo.getData().isIsNeedUpdate()) {
            if (updateAppInfo.getData().isIsForceUpdate()) {
                showForceUpdateDialog(updateAppInfo);
            } else if (updateAppInfo.getData().isIsAddUpdate() || updateAppInfo.getData().isIsNeedUpdate()) {
                showUpdateDialog(updateAppInfo);
            }
        }
    }
    private void showUpdateDialog(final ApkVersionBean updateAppInfo) {
        if (updateAppInfo == null) {
            return;
        }
        final UpdateAppDialog updateAppDialog = new UpdateAppDialog(this);
        updateAppDialog.setUpdateAppInfo(updateAppInfo);
        updateAppDialog.setOnUpdateDialogListener(new UpdateAppDialog.OnUpdateDialogListener() {
            @Override
            public void onUpdate(ApkVersionBean appInfo) {
                updateAppDialog.dismiss();
                // When UpdateUtils reports that a download is needed, the service fetches it.
                // Otherwise an existing downloaded file is installed, and if no file exists the
                // dialog just closes.
                if (UpdateUtils.checkIfNeedUpdata(updateAppInfo)) {
                    startUpdateService(updateAppInfo);
                } else {
                    File downloadApkFile = UpdateUtils.getFile(updateAppInfo);
                    if (downloadApkFile != null && downloadApkFile.exists()) {
                        UpdateUtils.installApk(downloadApkFile, SettingActivity.this);
                    }
                }
            }

            @Override
            public void onForceUpdate(ApkVersionBean updateAppInfo) {

            }
        });
        updateAppDialog.show();
    }
    private void startUpdateService(ApkVersionBean updateAppInfo) {
        if (updateAppInfo == null) {
            return;
        }
        // The service receives the whole bean under APK_VERSION_BEAN.
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra(APK_VERSION_BEAN, updateAppInfo);
        startService(intent);
    }
    /**
     * Only the forced action does anything here: onForceUpdate starts the download service. Unlike
     * the normal dialog, this code does not dismiss the dialog.
     */
    private void showForceUpdateDialog(final ApkVersionBean updateAppInfo) {
        if (updateAppInfo == null) {
            return;
        }
        final UpdateAppDialog updateAppDialog = new UpdateAppDialog(this);
        updateAppDialog.setUpdateAppInfo(updateAppInfo);
        updateAppDialog.setOnUpdateDialogListener(new UpdateAppDialog.OnUpdateDialogListener() {
            @Override
            public void onUpdate(ApkVersionBean updateAppInfo) {

            }

            @Override
            public void onForceUpdate(ApkVersionBean updateAppInfo) {
                startUpdateService(updateAppInfo);
            }
        });
        updateAppDialog.show();
    }
}
