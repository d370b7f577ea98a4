/*
 * Collects a phone number to start password recovery and keeps the next button enabled only while
 * the input has at least 11 characters. On tap, the number is checked with Utils.isMobileNum and
 * then sent to UserManager to see whether it is registered. A registered number is passed on to
 * ObtainVerificationCodeActivity. A number given in the launching intent is filled into the field.
 */
package com.jalrodex.business.service.ui.findpassword;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.utils.Utils;

@ContentView(R.layout.activity_forgot_password)
public class ForgetPasswordActivity extends ToolbarActivity {

    @ViewById(R.id.et_account)
    private EditText inputAccount;
    @ViewById(R.id.btn_sms_find_password)
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added before the prefill below, so setting a passed-in number also runs this check and
        // enables the button.
        inputAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: 10 characters disable the button and 11 or more enable it. The
                // mobile-number format is checked only on click.
                changeButtonState(s.length()>=11);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        String phoneNumber = null;
        if(getIntent().hasExtra(EXTRA_DEFAULT_DATA)){
            phoneNumber = getIntent().getStringExtra(EXTRA_DEFAULT_DATA);
        }
        // A missing, null or empty extra leaves the field untouched.
        if(!TextUtils.isEmpty(phoneNumber)){
            inputAccount.setText(phoneNumber);
        }
    }


    @Override
    protected void setupToolbar() {
        toolbar.setTitle(R.string.title_forget_password);
    }

    @OnClick(R.id.btn_sms_find_password)
    void onSmsFindPasswordClick() {
        // The button can be enabled by length alone, so an 11-character string that fails the
        // format check is stopped here with a toast.
        if (!Utils.isMobileNum(inputAccount.getText().toString())) {
            ServiceUtils.showToast(R.string.toast_account_error);
        } else {
            checkIfRegistered();
        }
    }

    private void checkIfRegistered() {
        UserManager.getInstance().isUserRegister(inputAccount.getText().toString(), new ICallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The number is read from the field again rather than captured, so it reflects the
                // text at callback time.
                if (result) {
                    Intent intent = new Intent(ForgetPasswordActivity.this, ObtainVerificationCodeActivity.class);
                    intent.putExtra(EXTRA_DEFAULT_DATA, inputAccount.getText().toString());
                    startActivity(intent);
                } else {
                    ServiceUtils.showToast(R.string.toast_phone_unregister);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                ServiceUtils.showToast(R.string.toast_phone_unregister);
            }
        });
    }

    private void changeButtonState(boolean isEnable){
        btnNext.setEnabled(isEnable);
        // Both colors are white; the disabled one uses alpha 0x40, about a quarter opacity.
        btnNext.setTextColor(isEnable ? Color.parseColor("#FFFFFFFF") : Color.parseColor("#40FFFFFF"));
    }
}
