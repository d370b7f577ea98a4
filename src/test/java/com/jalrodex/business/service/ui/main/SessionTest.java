/*
 * Tests the worker's session with Robolectric: being kicked out when the IM reports another login,
 * starting offline and then reconnecting, and keeping the server token fresh. The started and
 * kickStarted helpers read the activities the app starts from the shadow application's queue, and
 * both remove what they read. An intent taken by one is therefore no longer there for the other.
 * assertKickedThenBackToStart checks the shared end state of a kick: the stored worker is cleared,
 * a dialog appears, StartActivity follows the confirmation and the IM is logged out.
 */
package com.jalrodex.business.service.ui.main;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.TokenManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.Token;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.ui.LoginActivity;
import com.jalrodex.business.service.ui.StartActivity;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;
import com.jalrodex.common.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 forced offline, J6 offline start then reconnect, J7 token upkeep. */
public class SessionTest extends AppTest {



    /**
     * These are the preferences the assertions read for the stored worker and token keys.
     */
    private static SharedPreferences prefs() {
        return ServiceUtils.getSharePreferences();
    }

    /** Waits for the app to start an activity of the class and returns the intent it built. */
    private Intent started(Class<?> cls) {
        // A one-element array lets the polled lambda record the match, because a lambda cannot
        // assign a local variable.
        final Intent[] found = new Intent[1];
        waitFor("start of " + cls.getSimpleName(), () -> {
            Intent i;
            // Each poll drains queued starts and drops any of another class; the loop stops at the
            // first match, leaving later starts queued.
            while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
                found[0] = cls.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private boolean kickStarted() {
        Intent i;
        boolean kick = false;
        // Drains every queued start, so the result is true if any of them carries the kick flag,
        // not only the last.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            kick |= i.getBooleanExtra("extra_kick_off", false);
        }
        return kick;
    }

    private void assertKickedThenBackToStart(MainActivity main) {
        // Expecting "" against a default of null means the worker key must remain stored with an
        // empty value, not be removed.
        assertEquals("", prefs().getString("key_worker", null));
        assertFalse(UserManager.getInstance().isLogin());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.another_device_login),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog is what leads to StartActivity, which started then waits for.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(StartActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(EMClient.getInstance().isLoggedInBefore());
    }

    /** Car owners' messages arrive for the worker through the IM. */
    private static void messagesFrom(Worker worker, String... owners) {
        for (String owner : owners) {
            // Built as an outgoing text to the worker and then given the owner as sender, so
            // handIn delivers it as a message from that owner.
            EMMessage msg = EMMessage.createTxtSendMessage("hello from " + owner, worker.getHxAccount());
            msg.setFrom(owner);
            EMClient.getInstance().handIn(msg);
        }
    }

    @Test
    public void forcedOffline() {
        // The IM reports 206 (signed in on another device) while the main screen is in front.
        signIn();
        launch();
        // The activity is built from the intent the app itself started, so it runs with the same
        // extras as a real launch.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        EMClient.getInstance().handInDisconnect(206);
        // The disconnect makes the app start MainActivity again, and that intent is delivered to
        // the running activity through newIntent.
        main.newIntent(started(MainActivity.class));
        assertKickedThenBackToStart(main.get());

        // At start checkLogin answers the login key of another device.
        Worker worker = signIn();
        // This login happens outside the app, so the session the app has stored no longer matches
        // the server's.
        post("/worker/loginV2?phone=" + worker.getPhone() + "&password=" + Utils.getMD5("secret1"));
        launch();
        assertKickedThenBackToStart(follow(MainActivity.class));
    }

    @Test
    public void imDisconnectKicksOnlyFor206InFront() {
        signIn();
        launch();
        follow(MainActivity.class);
        EMClient.getInstance().handInDisconnect(207); // account removed
        EMClient.getInstance().handInDisconnect(2);   // network lost
        // Neither 207 nor 2 queues a start that carries the kick flag.
        assertFalse(kickStarted());
        // 206 while the app is behind another one
        RunningAppProcessInfo behind = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // Cached importance makes the app count as behind another app, so 206 here must not kick
        // and the worker stays signed in.
        behind.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(behind));
        EMClient.getInstance().handInDisconnect(206);
        assertFalse(kickStarted());
        assertTrue(UserManager.getInstance().isLogin());
    }

    @Test
    public void offlineStartThenReconnect() {
        // The app fetches a token on its own at start; waiting for it lets the later comparison
        // see a real renewal.
        waitFor("the start token", () -> TokenManager.getInstance().getToken() != null);
        Worker worker = signIn();
        messagesFrom(worker, "u2001_svc", "u2002_svc");
        EMClient.getInstance().logout(false, null); // the IM session is gone, the worker stays stored
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app start offline, so it cannot log in to the IM.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        follow(MainActivity.class);
        assertFalse(EMClient.getInstance().isLoggedInBefore());
        // Kept to show that reconnecting stores a token different from this one.
        String token = prefs().getString("key_token", "");

        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the network and broadcasting the connectivity action should lead the app to
        // log in to the IM and renew its token.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the IM login", () -> EMClient.getInstance().isLoggedInBefore());
        // The IM client records the account it logged in with under user in its hyphenate
        // preferences.
        assertEquals(worker.getHxAccount(), app.getSharedPreferences("hyphenate", 0).getString("user", null));
        waitFor("a new token", () -> !token.equals(prefs().getString("key_token", "")));
        Intent badge = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Keeps the last badge broadcast; the two owners' messages handed in earlier give a
            // count of 2.
            badge = "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()) ? i : badge;
        }
        assertEquals(2, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void reconnectAfterAnotherLoginKicks() {
        Worker worker = signIn();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        follow(MainActivity.class);
        // The other login happens while the app is offline, so the kick can only show up after
        // reconnecting.
        post("/worker/loginV2?phone=" + worker.getPhone() + "&password=" + Utils.getMD5("secret1"));
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertKickedThenBackToStart(follow(MainActivity.class));
    }

    @Test
    public void tokenUpkeep() {
        waitFor("the start token", () -> !prefs().getString("key_token", "").isEmpty());
        assertEquals(TokenManager.getInstance().getToken().getToken(),
                GsonHelper.fromJson(prefs().getString("key_token", ""), Token.class).getToken());

        // A token the server never issued, as a new process would load it from the preferences.
        prefs().edit().putString("key_token", "{\"token\":\"0123abcd\",\"expires\":7200}").commit();
        // Clearing the manager's token leaves the stored, never-issued one as the only token, as
        // in a new process.
        TokenManager.getInstance().setToken(null);
        String phone = newPhone();
        registerWorker(phone, "secret1");
        StartActivity start = (StartActivity) launch();
        // StartActivity sends the signed-out worker to login for a result, and that intent is
        // started by hand.
        IntentForResult toLogin = shadowOf(start).getNextStartedActivityForResult();
        LoginActivity login = (LoginActivity) start(toLogin.intent);
        ((TextView) login.findViewById(R.id.et_user_name)).setText(phone);
        ((TextView) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // The first attempt ends with the unknown-error toast and no login, and the stored token
        // is then replaced in the background.
        waitFor("9999 answered", () -> app.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserManager.getInstance().isLogin());
        waitFor("a new token", () -> !prefs().getString("key_token", "").contains("0123abcd"));
        assertNotEquals("0123abcd", TokenManager.getInstance().getToken().getToken());

        login.findViewById(R.id.btn_login).performClick(); // sent with the new token
        // Success finishes LoginActivity, and the current worker is the one just registered.
        waitFor("login", login::isFinishing);
        assertEquals(phone, UserManager.getInstance().getCurrentWorker().getPhone());
    }
}
