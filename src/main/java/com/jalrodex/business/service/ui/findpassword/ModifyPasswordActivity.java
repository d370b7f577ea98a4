/*
 * Sets a new password for a phone number passed in the intent, together with a vin value that is
 * forwarded to UserManager. The screen shows a tip with the number partly masked and in red, and a
 * checkbox toggles whether the password is visible. Submit checks the password for emptiness, a
 * minimum of six characters and emoji, then calls modifyUserPassword behind a progress dialog. On
 * success it returns to StartActivity with the number and the new password and closes this screen.
 */
package com.jalrodex.business.service.ui.findpassword;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.ui.StartActivity;
import com.jalrodex.business.service.utils.CharacterTool;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.ToolbarActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;

@ContentView(R.layout.activity_modify_password)
public class ModifyPasswordActivity extends ToolbarActivity implements CompoundButton.OnCheckedChangeListener {
    @ViewById(R.id.tv_modify_password_tips)
    private TextView modifyPasswordTips;
    @ViewById(R.id.et_password)
    private EditText password;
    @ViewById(R.id.cb_show_password)
    private CheckBox showPasswordBox;
    private String phoneNumber;
    private String vin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These extras use EXTRA_DATA2 and EXTRA_DATA3, not EXTRA_DEFAULT_DATA.
        phoneNumber = getIntent().getStringExtra(EXTRA_DATA2);
        vin = getIntent().getStringExtra(EXTRA_DATA3);

        // Unchecked before the listener is attached, so this initial state fires no callback and
        // the field keeps its layout input type.
        showPasswordBox.setChecked(false);
        showPasswordBox.setOnCheckedChangeListener(this);
        String phoneNumberFormat = hindPhoneNumber(phoneNumber);
        phoneNumberFormat = "<font color='red'>" + phoneNumberFormat + "</font>";

        // Newlines become HTML line breaks because Html.fromHtml below treats raw newlines as
        // plain whitespace.
        phoneNumberFormat = phoneNumberFormat.replace("\n", "<br />");
        String tips = getString(R.string.format_modify_password, phoneNumberFormat);
        modifyPasswordTips.setText(Html.fromHtml(tips));
    }

    /**
     * Keeps the first three and last two characters and replaces the rest with asterisks, so
     * "12345678901" becomes "123******01". Strings of five characters or fewer come back
     * unchanged, and null or empty input is returned as is.
     */
    private String hindPhoneNumber(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            StringBuilder stringBuilder = new StringBuilder();
            int length = phoneNumber.length();
            for (int i = 0; i < length; i++) {
                if (i >= 3 && i < length - 2) {
                    stringBuilder.append("*");
                } else {
                    stringBuilder.append(phoneNumber.charAt(i));
                }
            }
            phoneNumber =  stringBuilder.toString();
        }
        return phoneNumber;
    }

    @Override
    protected void setupToolbar() {
        toolbar.setTitle(R.string.title_setting_password);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Both variations go with the text class; this one shows the text.
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Redraws the field so the new input type shows at once.
        password.invalidate();
        // Changing the input type can move the cursor, so it is put back at the end of any
        // existing text.
        if (!TextUtils.isEmpty(password.getText())) {
            password.setSelection(password.getText().length());
        }
    }

    @OnClick(R.id.btn_submit_password)
    private void onSubmitPassword() {
        // this.password is the EditText; the local String declared below shadows the field name.
        if (TextUtils.isEmpty(this.password.getText())) {
            ServiceUtils.showToast(R.string.toast_password_not_empty);
        } else {
            final String password = this.password.getText().toString();
            // The length counts UTF-16 chars, so "abc12" (5) is rejected and "abc123" moves on to
            // the emoji check.
            if (password.length() < 6) {
                ServiceUtils.showToast(R.string.toast_password_too_short);
            } else if(CharacterTool.containsEmoji(password)){
                ServiceUtils.showToast(getString(R.string.format_illegal_character, getString(R.string.password)));
            }else {
                // The progress dialog is dismissed in both callbacks below before any toast is
                // shown.
                showProgressDialog(R.string.progress_is_sumbit);
                UserManager.getInstance().modifyUserPassword(phoneNumber, password, vin, new ICallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        dismissProgressDialog();
                        ServiceUtils.showToast(R.string.toast_modify_password_success);
                        Intent intent = new Intent(ModifyPasswordActivity.this, StartActivity.class);
                        intent.putExtra(EXTRA_DEFAULT_DATA, phoneNumber);
                        // The new password travels to StartActivity in EXTRA_DATA2, next to the
                        // number in EXTRA_DEFAULT_DATA.
                        intent.putExtra(EXTRA_DATA2, password);
                        // CLEAR_TOP closes the activities above an existing StartActivity in the
                        // task, and finish also removes this screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        // Every failure shows one generic message, and errorCode and errorMessage
                        // are not displayed.
                        dismissProgressDialog();
                        ServiceUtils.showToast(R.string.toast_modify_password_failed);
                    }
                });
            }
        }
    }
}
