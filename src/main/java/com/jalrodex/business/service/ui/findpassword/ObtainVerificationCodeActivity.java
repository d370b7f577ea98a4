/*
 * Lets the user request an SMS verification code for the phone number passed in the launching
 * intent, type the code, and go on to ModifyPasswordActivity with the number and the code. A code
 * is requested once automatically through fetchData, and again each time the refresh button is
 * pressed. Each successful request starts two timers on the shared uiHandler. One is a per-second
 * countdown that keeps the refresh button disabled for 60 seconds. The other is a five-minute task
 * that only shows an expiry toast.
 */
package com.jalrodex.business.service.ui.findpassword;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.logic.listener.WrapperTextWatcher;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

@ContentView(R.layout.activity_obtain_verification_code)
public class ObtainVerificationCodeActivity extends ToolbarActivity {
    @ViewById(R.id.btn_next_step)
    private Button btnNext;
    @ViewById(R.id.et_verification_code)
    private EditText verificationCodeText;
    @ViewById(R.id.tv_obtain_code_tips)
    private TextView obtainCodeTips;
    @ViewById(R.id.btn_obtain_verification_code)
    private Button obtainVerificationButton;
    private String phoneNumber;
    /**
     * Seconds still shown on the refresh button; it counts down to 0 and is then reset to 60, so
     * the next request starts a full countdown.
     */
    private int leftTimeSecond = 60;
    /**
     * A single shared instance, so removeCallbacks(task) can cancel the expiry toast that an
     * earlier request scheduled.
     */
    private VerificationCodeInvalidTask task = new VerificationCodeInvalidTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // This phone number is shown in the tips text and is sent both with the code request and
        // to the next screen.
        phoneNumber = intent.getStringExtra(EXTRA_DEFAULT_DATA);
        String obtainCodeTipsText = getString(R.string.format_sms_find_password_tips, phoneNumber);
        obtainCodeTips.setText(obtainCodeTipsText);
        verificationCodeText.addTextChangedListener(new WrapperTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next step is enabled only once at least four characters are typed; shorter
                // input, including empty input, disables it.
                btnNext.setEnabled(s.length() >= 4);
                // Enabled text is opaque white, and disabled text is white with alpha 0x40.
                btnNext.setTextColor(btnNext.isEnabled() ? Color.parseColor("#FFFFFFFF") : Color.parseColor("#40FFFFFF"));
            }
        });
    }

    @Override
    protected void fetchData() {
        // Requests the first code as soon as the screen loads its data, so the countdown starts
        // without a tap.
        onObtainVerificationCodeClick();
    }

    @Override
    protected void setupToolbar() {
        toolbar.setTitle(R.string.title_obtain_verification_code);
    }

    @OnClick(R.id.btn_next_step)
    private void onNextStepClick() {
        String verification = verificationCodeText.getText().toString();
        if (TextUtils.isEmpty(verification)) {
            ServiceUtils.showToast(R.string.toast_verification_not_empty);
        } else {
            // The server checks the typed code when the new password is sent with it.
            Intent intent = new Intent(this, ModifyPasswordActivity.class);
            intent.putExtra(EXTRA_DATA2, phoneNumber);
            intent.putExtra(EXTRA_DATA3, verification);
            startActivity(intent);
            // Cancels the pending expiry toast so it cannot appear over the next screen.
            uiHandler.removeCallbacks(task);
        }
    }

    @OnClick(R.id.btn_obtain_verification_code)
    private void onObtainVerificationCodeClick() {
        // Both callbacks dismiss this dialog, so it closes whatever the outcome of the request.
        showProgressDialog(R.string.progress_is_request_verification_code);
        UserManager.getInstance().getFindPasswordVerificationCode(phoneNumber, new ICallback<UserManager.VinResult>() {
            @Override
            public void onSuccess(UserManager.VinResult result) {
                dismissProgressDialog();
                // Drops the expiry toast of any earlier code, then schedules a fresh one 5 * 60 *
                // 1000 = 300000 ms from now.
                uiHandler.removeCallbacks(task);
                uiHandler.postDelayed(task, 5 * 60 * 1000);
                // In the test environment the returned code is filled in. Through the text
                // watcher, this also enables Next when the code has four or more characters.
                if (ServiceUtils.isTestEnv()) {
                    verificationCodeText.setText(result.getVin());
                }
                //刷新验证码按钮
                updateObtainVerificationCodeLeftTime();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                dismissProgressDialog();
                // A failure starts neither timer and leaves the refresh button and leftTimeSecond
                // as they were.
                ServiceUtils.showToast(R.string.toast_request_verification_code_failed);
            }
        });
    }

    /**
     * Each call shows the current count, disables the button, decrements the count and reschedules
     * itself one second later. Starting from 60, the button shows 60, 59, … 1 over 60 calls; the
     * 61st call sees 0, resets the count to 60 and re-enables the button.
     */
    private void updateObtainVerificationCodeLeftTime() {
        if (leftTimeSecond > 0) {
            obtainVerificationButton.setEnabled(false);
            obtainVerificationButton.setText(getString(R.string.refresh_verification_code, "" + leftTimeSecond));
            leftTimeSecond--;
            updateLeftTimeOneSecond();
        } else {
            leftTimeSecond = 60;
            obtainVerificationButton.setEnabled(true);
            obtainVerificationButton.setText(R.string.get_verification_code);
        }
    }


    /**
     * Posted on uiHandler, so the clear in onDestroy also stops this countdown chain.
     */
    private void updateLeftTimeOneSecond() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateObtainVerificationCodeLeftTime();
            }
        }, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the expiry task is removed here; the countdown keeps running while the screen is
        // stopped.
        uiHandler.removeCallbacks(task);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every callback and message, including the anonymous countdown
        // runnables that removeCallbacks(task) cannot reach.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs only if no new request, Next tap or onStop cancels it within five minutes of a
     * successful request.
     */
    private class VerificationCodeInvalidTask implements Runnable {
        @Override
        public void run() {
            ServiceUtils.showToast("验证码已失效，请重新获取");
        }
    }

}
