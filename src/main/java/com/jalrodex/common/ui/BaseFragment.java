/*
 * Adds toast, progress-dialog and navigation helpers to AnnotationFragment. Each UI helper posts
 * its work to a main-looper Handler, so it can be called from any thread. That work then runs
 * later on the UI thread, in call order. One lazily created progress dialog is shared by both
 * showProgressDialog overloads and dismissProgressDialog. Repeated shows reuse that dialog and
 * only change its message.
 */
package com.jalrodex.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.jalrodex.common.ui.annotation.fragment.AnnotationFragment;
import com.jalrodex.common.ui.dialog.CustomProgressDialog;

public class BaseFragment extends AnnotationFragment {
    private static final long DEFAULT_TIPS_DURATION = 1500;

    /**
     * Assigned in onAttach; the helpers in this class read getActivity() instead of this field.
     */
    protected Activity activity;
    /**
     * Created on the first show and then kept; it is only read or written inside posted runnables,
     * so every access happens on the main thread.
     */
    private CustomProgressDialog progressDialog;

    protected Handler uiHandler = new Handler(Looper.getMainLooper());

    public BaseFragment() {

    }

    /**
     * The cast is unchecked: the caller's expected type fixes T, so a mismatched view fails with
     * ClassCastException at the call site.
     */
    public <T extends View> T getViewById(View view, int id) {
        return (T) view.findViewById(id);
    }

    public void showToast(final int resId) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, because the fragment may have been detached
                // after posting and then has no activity to show the toast in.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToast(final String message) {
        // Null or empty messages are dropped before posting; the resource-id overload has no such
        // check.
        if (!TextUtils.isEmpty(message)) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void showProgressDialog(final String content) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null == progressDialog) {
                    // Built with the activity current at run time; touches outside the dialog
                    // don't cancel it.
                    progressDialog = new CustomProgressDialog(getActivity());
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                // Both branches set the message, but only a hidden dialog is shown, so repeated
                // calls update the text instead of opening another dialog.
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage(content);

                } else {
                    progressDialog.setMessage(content);
                    progressDialog.show();
                }
            }
        });

    }

    public void showProgressDialog(final int resId) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null == progressDialog) {
                    progressDialog = new CustomProgressDialog(getActivity());
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                if (progressDialog.isShowing()) {
                    // The string is resolved when the runnable runs on the UI thread, not when the
                    // method is called.
                    progressDialog.setMessage(getString(resId));
                } else {
                    progressDialog.setMessage(getString(resId));
                    progressDialog.show();
                }
            }
        });

    }

    public void dismissProgressDialog() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any exception from dismiss is printed and swallowed, so a late dismiss does not
                // propagate an error.
                try {
                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * The Intent is built from getActivity() at call time, so the fragment must be attached.
     */
    public void forwardActivity(Class<? extends Activity> cls) {
        Intent intent = new Intent(getActivity(), cls);
        startActivity(intent);
    }
}
