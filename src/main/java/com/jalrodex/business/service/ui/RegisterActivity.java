/*
 * Registers a new account from a phone number, a password and an SMS verification code. Text
 * watchers on the three fields enable the code and submit buttons as input grows, and a phone
 * prefilled from EXTRA_DEFAULT_DATA passes through the same watcher. The code button asks
 * UserManager for a code and then starts a once-per-second countdown held in leftTime; the button
 * stays disabled until the count resets. Submit validates the fields locally, calls
 * UserManager.register, and on success returns the phone to the caller with RESULT_OK.
 */
package com.jalrodex.business.service.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.utils.CharacterTool;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.logic.listener.WrapperTextWatcher;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.utils.Utils;

@ContentView(R.layout.activity_register)
public class RegisterActivity extends ToolbarActivity {

    /**
     * onSubmit rejects passwords whose length is at most this value, so 4 characters fail and 5
     * pass.
     */
    private static final int PASSWORD_MIN_LENGTH = 4;

    @ViewById(R.id.et_user_name)
    private EditText userName;

    @ViewById(R.id.et_user_password)
    private EditText password;

    @ViewById(R.id.et_verification_code)
    private EditText verificationCode;

    @ViewById(R.id.btn_verification)
    private Button verificationCodeButton;

    @ViewById(R.id.btn_submit)
    private Button btnSubmit;

    /**
     * Seconds left in the code countdown. 60 means no countdown is running, and
     * updateVerificationButtonLeftTime sets it back to 60 when the count ends.
     */
    private int leftTime = 60;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userName.addTextChangedListener(new WrapperTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code button needs at least 11 characters and no countdown running (leftTime
                // back at 60), so an edit cannot start a second one. The submit check is repeated in
                // all three watchers, so an edit to any field re-evaluates it: phone at least 11,
                // password at least 6, code at least 4. Disabled text is white with alpha 0x40.
                verificationCodeButton.setEnabled(leftTime == 60 && !TextUtils.isEmpty(s) && s.length() >= 11);
                verificationCodeButton.setTextColor(Color.parseColor(verificationCodeButton.isEnabled() ? "#FFFFFF" : "#40FFFFFF"));
                btnSubmit.setEnabled(s.length() >= 11 && password.getText().length() >= 6 && verificationCode.getText().length() >= 4);
                btnSubmit.setTextColor(Color.parseColor(btnSubmit.isEnabled() ? "#FFFFFF" : "#40FFFFFF"));
            }
        });
        password.addTextChangedListener(new WrapperTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnSubmit.setEnabled(s.length() >= 6 && userName.getText().length() >= 11 && verificationCode.getText().length() >= 4);
                btnSubmit.setTextColor(Color.parseColor(btnSubmit.isEnabled() ? "#FFFFFF" : "#40FFFFFF"));
            }
        });
        verificationCode.addTextChangedListener(new WrapperTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnSubmit.setEnabled(s.length() >= 4 && userName.getText().length() >= 11 && password.getText().length() >= 6);
                btnSubmit.setTextColor(Color.parseColor(btnSubmit.isEnabled() ? "#FFFFFF" : "#40FFFFFF"));
            }
        });
        String phone = null;
        if (getIntent().hasExtra(EXTRA_DEFAULT_DATA)){
            phone = getIntent().getStringExtra(EXTRA_DEFAULT_DATA);
        }
        // setText on userName fires its watcher, so a prefilled number of 11 or more characters
        // enables the code button at once.
        if (!TextUtils.isEmpty(phone)) {
            userName.setText(phone);
        }
    }

    @Override
    protected void setupToolbar() {
        toolbar.setTitle(R.string.title_register);
    }

    @OnClick(R.id.btn_submit)
    private void onSubmit() {
        final String usnStr = userName.getText().toString();
        final String pswStr = password.getText().toString();
        String vtfStr = verificationCode.getText().toString();

        // The checks run in order, and the first failure shows its toast and stops. Here the phone
        // is checked only for being empty and for emoji, not for number format.
        if (TextUtils.isEmpty(usnStr)) {
            ServiceUtils.showToast(R.string.toast_user_not_empty);
            return;
        }
        if (CharacterTool.containsEmoji(usnStr)) {
            ServiceUtils.showToast(getString(R.string.format_illegal_character, getString(R.string.account_name)));
            return;
        }
        if (TextUtils.isEmpty(pswStr)) {
            ServiceUtils.showToast(R.string.toast_password_not_empty);
            return;
        }
        if (pswStr.length() <= PASSWORD_MIN_LENGTH) {
            ServiceUtils.showToast(R.string.toast_input_right_password);
            return;
        }
        if (CharacterTool.containsEmoji(pswStr)) {
            ServiceUtils.showToast(getString(R.string.format_illegal_character, getString(R.string.password)));
            return;
        }
        if (TextUtils.isEmpty(vtfStr)) {
            ServiceUtils.showToast(R.string.toast_verification_not_empty);
            return;
        }

        UserManager.getInstance().register(usnStr, pswStr, vtfStr, new ICallback<Worker>() {
            @Override
            public void onSuccess(Worker result) {
                ServiceUtils.showToast(R.string.toast_register_success);
                Intent intent=new Intent();
                // The caller receives the entered phone under EXTRA_DATA3 together with RESULT_OK.
                intent.putExtra(EXTRA_DATA3,userName.getText().toString());
                setResult(Activity.RESULT_OK,intent);
                finish();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                // Two known error codes are replaced by local messages. Any other failure shows
                // the message exactly as given.
                if (errorCode == Constants.ErrorCode.PHONE_HAS_REGISTERED) {
                    errorMessage = getString(R.string.phone_has_registered);
                } else if (errorCode == Constants.ErrorCode.VERIFICATION_CODE_ERROR) {
                    errorMessage = getString(R.string.verification_code_error);
                }
                ServiceUtils.showToast(errorMessage);

            }
        });
    }
    @OnClick(R.id.btn_verification)
    void onVerificationClick() {
        final String phone = userName.getText().toString();
        // The phone must be non-empty and pass Utils.isMobileNum before any request is sent.
        if (TextUtils.isEmpty(phone)) {
            ServiceUtils.showToast(R.string.toast_phone_number_not_empty);
        } else if (!Utils.isMobileNum(phone)) {
            ServiceUtils.showToast(R.string.toast_input_right_phone);
        } else {
            showProgressDialog(R.string.progress_is_request_verification_code);
            // The button is disabled during the request, so a second tap cannot send another one.
            // A failure re-enables it, while success leaves it disabled for the countdown.
            verificationCodeButton.setEnabled(false);
            UserManager.getInstance().getRegisterVerificationCode(phone, new ICallback<UserManager.VinResult>() {
                @Override
                public void onSuccess(UserManager.VinResult result) {
                    dismissProgressDialog();
                    // In the test environment, the code returned in the result is filled in
                    // directly, which also fires the code field's watcher.
                    if (ServiceUtils.isTestEnv()) {
                        verificationCode.setText(result.getVin());
                    }
                    updateVerificationButtonLeftTime();
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    dismissProgressDialog();
                    ServiceUtils.showToast(errorCode == Constants.ErrorCode.PHONE_NOT_REGISTER ? getString(R.string.phone_not_register) : errorMessage);
                    verificationCodeButton.setEnabled(true);
                }
            });

        }
    }

    /**
     * Each call shows leftTime, decrements it, and schedules itself one second later through
     * uiHandler. Starting from 60, the label counts down from 60 to 1. The call after 1 finds
     * leftTime at 0, resets it to 60, re-enables the button and restores its label, about 60
     * seconds after the code arrived.
     */
    private void updateVerificationButtonLeftTime() {
        if (leftTime > 0) {
            verificationCodeButton.setText(getString(R.string.refresh_verification_code, leftTime + ""));
            leftTime--;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateVerificationButtonLeftTime();
                }
            }, 1000);
        } else {
            leftTime = 60;
            verificationCodeButton.setEnabled(true);
            verificationCodeButton.setText(R.string.get_verification_code);
        }
    }
}
