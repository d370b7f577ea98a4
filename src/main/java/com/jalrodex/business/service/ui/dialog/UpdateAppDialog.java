/*
 * Wraps an AlertDialog with a custom update layout that shows a version title, scrollable release
 * notes, and either update and cancel buttons or a single force-update button. Call
 * setUpdateAppInfo before show so that the texts, the button set and the object handed to the
 * listener are filled in. Button taps go to the listener, and every dismissal stores the current
 * date in default shared preferences.
 */
package com.jalrodex.business.service.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.ApkVersionBean;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.StringUtil;

public class UpdateAppDialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    private Context context;
    private AlertDialog commonAlertDialog;
    private View contentView;
    private TextView tvTitle;
    private TextView tvUpdateInfo;
    private Button btnForceUpdate;
    private Button btnCancelUpdate;
    private Button btnUpdate;

    private OnUpdateDialogListener listener;
    private ApkVersionBean updateAppInfo;

    public UpdateAppDialog(Context context) {
        this.context = context;
        // Builds the dialog and wires the buttons once; nothing appears until show is called.
        initView();
    }

    private void initView() {
        commonAlertDialog = new AlertDialog.Builder(context).create();
        contentView = View.inflate(context, R.layout.layout_update_app, null);
        tvTitle = (TextView) contentView.findViewById(R.id.tv_update_title);
        tvUpdateInfo = (TextView) contentView.findViewById(R.id.tv_update_info);
        btnForceUpdate = (Button) contentView.findViewById(R.id.btn_force_update);
        btnCancelUpdate = (Button) contentView.findViewById(R.id.btn_cancel_update);
        btnUpdate = (Button) contentView.findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);
        btnCancelUpdate.setOnClickListener(this);
        btnForceUpdate.setOnClickListener(this);
        commonAlertDialog.dismiss();
        // Zero spacing places the custom layout flush against the dialog frame.
        commonAlertDialog.setView(contentView, 0, 0, 0, 0);
        commonAlertDialog.setCanceledOnTouchOutside(false);
        commonAlertDialog.setOnDismissListener(this);
        // Lets long release notes scroll inside the TextView.
        tvUpdateInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    public void setOnUpdateDialogListener(OnUpdateDialogListener listener) {
        // A null argument keeps the previously set listener instead of clearing it.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public void setUpdateAppInfo(ApkVersionBean updateAppInfo) {
        this.updateAppInfo = updateAppInfo;
        String title;

        // getData must be non-null, since every branch below dereferences it.
        boolean isEmpty = TextUtils.isEmpty(updateAppInfo.getData().getAppName());
        if (!isEmpty) {
            String nameAndVersion = updateAppInfo.getData().getAppName();
            // Name and version are joined with no separator, so "Shop" and "2.1" become "Shop2.1"
            // in the title format.
            nameAndVersion += updateAppInfo.getData().getVersionName();
            title = String.format(context.getString(R.string.title_for_new_version), nameAndVersion);
        } else {
            title = String.format(context.getString(R.string.title_for_new_version), updateAppInfo.getData().getVersionName());
        }
        tvTitle.setText(title);
        if (TextUtils.isEmpty(updateAppInfo.getData().getUpdateContent()) || updateAppInfo.getData().getUpdateContent().equals("")) {
            tvUpdateInfo.setText(R.string.update_content_null);
        } else {
            tvUpdateInfo.setText(updateAppInfo.getData().getUpdateContent());
        }

        // Only the forced case changes button visibility; otherwise the layout's own visibility
        // stands. Non-cancelable also blocks the back key, and outside touches are already
        // ignored, so the dialog closes only through dismiss.
        if (updateAppInfo.getData().isIsForceUpdate()){
            commonAlertDialog.setCancelable(false);
            btnUpdate.setVisibility(View.GONE);
            btnCancelUpdate.setVisibility(View.GONE);
            btnForceUpdate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            if (listener != null) {
                // The dialog stays open here, and closing it is left to the listener or the
                // caller.
                ServiceUtils.showToast(R.string.wait_for_uploading);
                listener.onUpdate(updateAppInfo);
            }
        } else if (id == R.id.btn_cancel_update) {
            // This dismissal triggers onDismiss, which records the date.
            commonAlertDialog.dismiss();
        } else if (id == R.id.btn_force_update){
            if (listener != null){
                listener.onForceUpdate(updateAppInfo);
            }
        }
    }

    public void show() {
        commonAlertDialog.show();
    }

    public void dismiss() {
        commonAlertDialog.dismiss();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, whether it comes from the cancel button, the back key or
        // dismiss(). commit writes synchronously.
        ServiceUtils.getDefaultSharedPreferences(context).edit().putString("cancel_date_key", StringUtil.getDateByYMD()).commit();
    }

    public interface OnUpdateDialogListener {
        void onUpdate(ApkVersionBean versionBean);

        void onForceUpdate(ApkVersionBean versionBean);
    }
}
