/*
 * Login screen that pre-fills the phone field and submits the phone plus an MD5 of the password to
 * UserManager. The phone comes from launch extras, the last saved account, or the register
 * screen's result. The login button is enabled only while the phone text has at least 11
 * characters and the password at least 6. A click still checks the network, empty fields and an
 * exact 11-character trimmed phone. Success stores the phone in shared preferences and finishes
 * with RESULT_OK. Launching with both a phone and a password triggers login immediately.
 */
package com.jalrodex.business.service.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.base.CleanableEditText;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.ui.findpassword.ForgetPasswordActivity;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.logic.listener.WrapperTextWatcher;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.utils.Utils;

@ContentView(R.layout.activity_login)
public class LoginActivity extends ToolbarActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Preference key for the last successfully logged-in phone; clearing the phone field empties
     * it.
     */
    private static final String SP_ACCOUNT = "sp_account";
    private static final int REQUEST_CODE_REGISTER = 0x1100;
    private static final int CHINA_PHONE_LENGTH = 11;
    private static final String EXTRA_PHONE = "extra_phone";
    private static final String EXTRA_MODIFY_PASSWORD = "extra_modify_password";
    @ViewById(R.id.btn_login)
    private Button btnLogin;
    @ViewById(R.id.et_user_name)
    private CleanableEditText userName;
    @ViewById(R.id.et_password)
    private EditText password;
    @ViewById(R.id.cb_show_password)
    private CheckBox showPasswordBox;

    /**
     * Only non-empty values become extras, so onCreate's hasExtra checks also rule out empty
     * strings.
     */
    public static void launchForResult(Activity activity, int requestCode, String phone, String password) {
        Intent intent = new Intent(activity, LoginActivity.class);
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(EXTRA_PHONE, phone);
        }
        if (!TextUtils.isEmpty(password)) {
            intent.putExtra(EXTRA_MODIFY_PASSWORD, password);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String phone = null;
        String modifyPassword = null;

        if (getIntent().hasExtra(EXTRA_PHONE)) {
            phone = getIntent().getStringExtra(EXTRA_PHONE);
        }
        if (getIntent().hasExtra(EXTRA_MODIFY_PASSWORD)) {
            modifyPassword = getIntent().getStringExtra(EXTRA_MODIFY_PASSWORD);
        }

        if (phone != null && modifyPassword != null) {
            userName.setText(phone);
            password.setText(modifyPassword);
            // Auto-submit still goes through onLoginClick's checks, so a bad phone or no network
            // only shows a toast.
            onLoginClick();
        } else {
            if (phone != null) {
                userName.setText(phone);
                password.requestFocus();
            } else {
                // Falls back to the saved account; focus goes to the password whenever a phone was
                // pre-filled.
                String savePhone = ServiceUtils.getSharePreferences().getString(SP_ACCOUNT, "");
                if (!TextUtils.isEmpty(savePhone)) {
                    userName.setText(savePhone);
                    password.requestFocus();
                } else {
                    userName.requestFocus();
                }
            }
        }

        showPasswordBox.setOnCheckedChangeListener(this);
        disableHomeButton();
        // Watchers are attached after the pre-fill above, so text set there does not run them.
        initEvent();
    }

    private void initEvent() {
        userName.addTextChangedListener(new WrapperTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each watcher tests its own field from s and the other field from its view, since
                // either edit can flip the state. With an 11-character phone, a 5-character
                // password leaves the button disabled and typing a sixth enables it.
                btnLogin.setEnabled(!TextUtils.isEmpty(s) && s.length() >= CHINA_PHONE_LENGTH &&
                        password.getText().length() >= 6);
                // "#40FFFFFF" is white at alpha 0x40, dimming the label while the button is
                // disabled.
                btnLogin.setTextColor(Color.parseColor(btnLogin.isEnabled() ? "#FFFFFF" : "#40FFFFFF"));
            }
        });

        password.addTextChangedListener(new WrapperTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnLogin.setEnabled(!TextUtils.isEmpty(s) && s.length() >= 6 &&
                        userName.getText().length() >= CHINA_PHONE_LENGTH);
                btnLogin.setTextColor(Color.parseColor(btnLogin.isEnabled() ? "#FFFFFF" : "#40FFFFFF"));
            }
        });

        userName.setOnCleanListener(new CleanableEditText.OnCleanListener() {
            @Override
            public void onClean(View view) {
                // commit writes synchronously on the UI thread.
                ServiceUtils.getSharePreferences().edit().putString(SP_ACCOUNT, "").commit();
            }
        });
    }

    @Override
    protected void setupToolbar() {
        toolbar.setTitle("");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        password.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.invalidate();
        if (!TextUtils.isEmpty(password.getText())) {
            // Moves the cursor to the end after the input type changes; skipped when the field is
            // empty.
            password.setSelection(password.getText().length());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful register result with data refills the phone; an empty phone extra is
        // ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_REGISTER && data != null) {
            String phone = data.getStringExtra(EXTRA_DATA3);
            if (!TextUtils.isEmpty(phone)) {
                userName.setText(phone);
                password.requestFocus();
            }
        }
    }

    @OnClick(R.id.btn_login)
    private void onLoginClick() {
        String userInput = userName.getText().toString().trim();
        if (!Utils.isNetAvailable(this)) {
            ServiceUtils.showToast(R.string.network_unavailable);
        } else if (TextUtils.isEmpty(userName.getText())) {
            ServiceUtils.showToast(R.string.toast_user_not_empty);
        } else if (TextUtils.isEmpty(password.getText())) {
            ServiceUtils.showToast(R.string.toast_password_not_empty);
        } else if (userInput.length() != CHINA_PHONE_LENGTH) {
            ServiceUtils.showToast(R.string.toast_input_phone_error);
        } else {
            login();
        }
    }

    @OnClick(R.id.tv_register)
    void onRegisterClick() {
        Intent intent = new Intent(this, RegisterActivity.class);
        String phone = userName.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            // The current field text is offered as a default only when non-empty.
            intent.putExtra(EXTRA_DEFAULT_DATA, phone);
        }
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    @OnClick(R.id.tv_forget_password)
    void onForgotClick() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        String phone = userName.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(EXTRA_DEFAULT_DATA, phone);
        }
        startActivity(intent);
    }

    private void login() {
        showProgressDialog(R.string.progress_is_login);
        // The password is sent as Utils.getMD5 of the raw text, and the phone is trimmed.
        UserManager.getInstance().login(userName.getText().toString().trim(), Utils.getMD5(password.getText().toString()), new ICallback<Worker>() {
            @Override
            public void onSuccess(Worker result) {
                dismissProgressDialog();
                // Saves the trimmed phone that was used for login, so the next launch pre-fills
                // it.
                ServiceUtils.getSharePreferences().edit().putString(SP_ACCOUNT, userName.getText().toString().trim()).commit();
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                dismissProgressDialog();
                KLog.d(errorMessage);
                // Only the three known login errors show the server's message; any other code
                // shows a generic error string.
                switch (errorCode) {
                    case Constants.ErrorCode.LOGIN_FAILED_PASSWORD_ERROR:
                    case Constants.ErrorCode.LOGIN_FAILED_WORKER_NO_FIND:
                    case Constants.ErrorCode.LOGIN_FAILED_WORKER_UNREGISTERED:
                        ServiceUtils.showToast(errorMessage);
                        break;
                    default:
                        ServiceUtils.showToast(R.string.unknown_error);
                        break;
                }
            }
        });
    }
}
