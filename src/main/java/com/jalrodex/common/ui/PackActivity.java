/*
 * Base AppCompat activity with shared helpers: intent extra keys, typed view and fragment lookup,
 * toasts and one reusable progress dialog. The toast and dialog helpers post to a main-looper
 * Handler, so callers on any thread get UI work done on the main thread in call order. onCreate
 * schedules fetchData to run once the decor view is attached, after one more handler hop.
 * onDestroy dismisses a dialog that is still showing.
 */
package com.jalrodex.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.jalrodex.common.ui.dialog.CustomProgressDialog;

public class PackActivity extends AppCompatActivity {
    /**
     * Shared extra keys, so senders and receiving subclasses agree on the names used for results
     * and up to three data payloads.
     */
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_DEFAULT_DATA = "data";
    public static final String EXTRA_DATA2 = "data2";
    public static final String EXTRA_DATA3 = "data3";

    /**
     * Created on the first show and reused by every later show and dismiss until the activity is
     * destroyed.
     */
    private CustomProgressDialog progressDialog;

    protected Handler uiHandler = new Handler(Looper.getMainLooper());
    
    public PackActivity() {
    }

    public void forwardActivity(Class<? extends Activity> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * The cast is unchecked: a mismatched T fails with ClassCastException where the caller assigns
     * the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(int id) {
        return (T) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(View view, int id) {
        return (T) view.findViewById(id);
    }

    /**
     * Searches only the support fragment manager and returns null when no fragment has that id.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T getFragmentById(int fragmentId) {
        return (T) getSupportFragmentManager().findFragmentById(fragmentId);
    }


    /**
     * Unlike the String overload, this one does no emptiness check; an unknown id fails when the
     * toast runs.
     */
    public void showToast(@StringRes final int resId) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PackActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToast(final String message) {
        // Null or empty messages are skipped before anything is posted.
        if (!TextUtils.isEmpty(message)) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PackActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    public void showProgressDialog(final String content) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Built lazily with this activity as context; touches outside the dialog don't
                // cancel it.
                if (null == progressDialog) {
                    progressDialog = new CustomProgressDialog(PackActivity.this);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                // Both branches set the message, but only a hidden dialog is shown, so repeated
                // calls update the text instead of stacking dialogs.
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage(content);
                } else {
                    progressDialog.setMessage(content);
                    progressDialog.show();
                }
            }
        });
    }

    public void showProgressDialog(@StringRes final int resId) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null == progressDialog) {
                    progressDialog = new CustomProgressDialog(PackActivity.this);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                if (progressDialog.isShowing()) {
                    // The string is resolved when the runnable runs, on the UI thread.
                    progressDialog.setMessage(getString(resId));
                } else {
                    progressDialog.setMessage(getString(resId));
                    progressDialog.show();
                }
            }
        });
    }


    /**
     * Also posted, so a dismiss called right after a show runs after that show instead of
     * overtaking it.
     */
    public void dismissProgressDialog() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The decor-view post waits until the view is attached to its window, and the handler post
        // defers one more message, so fetchData never runs inside onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchData();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window with this activity.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Empty by default; subclasses override it to load data once the window is attached, on the
     * main thread.
     */
    protected void fetchData() {

    }


}
