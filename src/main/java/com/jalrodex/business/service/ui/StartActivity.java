/*
 * Routes app start-up by login state. A logged-in worker reaches the main screen after the stored
 * login is checked, or its offline mode when there is no network or the check fails; a mismatch
 * triggers the app-wide kick-offline handling instead. Without a login, the login screen runs for
 * a result. After that the chat SDK is initialised and logged in, the token is refreshed and the
 * launcher badge is set before the main screen opens. Once an outcome is reached, this activity
 * finishes.
 */
package com.jalrodex.business.service.ui;

import android.content.Intent;
import android.os.Bundle;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ServiceAppLike;
import com.jalrodex.business.service.managers.TokenManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.ui.main.MainActivity;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.im.HXSDKHelper;
import com.jalrodex.business.service.utils.shortcutbadger.ShortcutBadger;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.BaseActivity;
import com.jalrodex.common.utils.Utils;

import java.util.Map;

public class StartActivity extends BaseActivity {

    /**
     * Request code that ties the login screen's result back to onActivityResult; results carrying
     * any other code are ignored there.
     */
    private static final int LOGIN_REQUEST_CODE = 17;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLogin = UserManager.getInstance().isLogin();
        if (isLogin) {
            // Without a network the server check below is skipped and the main screen opens in
            // offline mode.
            if(!Utils.isNetAvailable(this)){
                MainActivity.launchForOffline(this);
                finish();
                return;
            }
            showProgressDialog(R.string.progress_login_hx);
            UserManager.getInstance().checkLoginState(new ICallback<Boolean>() {
                @Override
                public void onSuccess(Boolean matched) {
                    dismissProgressDialog();
                    if(matched){
                        MainActivity.launch(StartActivity.this);
                        finish();
                    }else{
                        // A false result means the stored login no longer matches, so the app-wide
                        // kick-offline handling runs instead of opening the main screen.
                        ServiceAppLike.getInstance().kickOffline();
                        finish();
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    // The login could not be checked, so the offline main screen opens, as without a
                    // network.
                    dismissProgressDialog();
                    MainActivity.launchForOffline(StartActivity.this);
                    finish();
                }
            });
        } else {
            // Phone and manager numbers from the launching intent are passed on to the login
            // screen as they are; either may be null.
            String phoneNumber = getIntent().getStringExtra(EXTRA_DEFAULT_DATA);
            String managerNumber = getIntent().getStringExtra(EXTRA_DATA2);
            LoginActivity.launchForResult(this, LOGIN_REQUEST_CODE, phoneNumber, managerNumber);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                tryJumpToMain();
            } else {
                // Any result other than RESULT_OK, including the RESULT_CANCELED of a back press,
                // is treated as a cancelled login.
                ServiceUtils.showToast(R.string.toast_login_cancel);
                finish();
            }
        }
    }

    private void tryJumpToMain() {
        // RESULT_OK alone is not relied on: without a logged-in user the session is cleared with
        // kickExit and the activity ends.
        boolean isLogin = UserManager.getInstance().isLogin();
        if (isLogin) {
            initAndLoginHx();
        } else {
            ServiceUtils.showToast(R.string.toast_login_failed);
            UserManager.getInstance().kickExit();
            finish();
        }
    }

    private void initAndLoginHx() {
        HXSDKHelper helper = HXSDKHelper.getInstance();
        // If the chat SDK cannot be initialised, no login is tried; a toast is shown and this
        // screen closes.
        boolean success = helper.init(getApplication());

        if (success) {
            showProgressDialog(R.string.progress_login_hx);
            helper.login(UserManager.getInstance().getCurrentWorker(), new ICallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    dismissProgressDialog();
                    // The kick-offline listener is attached only after the chat login has
                    // succeeded.
                    HXSDKHelper.getInstance().setOnKickOfflineListener(ServiceAppLike.getInstance());
                    MainActivity.launch(StartActivity.this);
                    TokenManager.getInstance().updateToken();
                    setupBadgerCount();
                    finish();
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    KLog.e("StartActivity", "HX login failed, errorCode: " + errorCode
                            + "errorMessage: " + errorMessage);
                    dismissProgressDialog();
                    ServiceUtils.showToast(R.string.toast_login_failed);
                    UserManager.getInstance().kickExit();
                    finish();
                }
            });
        } else {
            ServiceUtils.showToast(R.string.toast_init_data_failed);
            finish();
        }
    }

    /**
     * Sums unread counts over every conversation loaded from the chat store, so counts of 2, 0 and
     * 5 give a badge of 7. Any exception is printed and the badge is left unchanged, so start-up
     * still continues.
     */
    private void setupBadgerCount() {
        // badger count
        try {
            EMClient.getInstance().chatManager().loadAllConversations();
            Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();

            int unReadMessageCount = 0;
            for (EMConversation conversation : conversations.values()) {
                unReadMessageCount += conversation.getUnreadMsgCount();
            }

            // update badge number
            ShortcutBadger.applyCount(this, unReadMessageCount);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
