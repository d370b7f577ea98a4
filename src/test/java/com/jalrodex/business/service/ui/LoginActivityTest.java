/*
 * Drives the login, registration and password-reset screens end to end against the backend held in
 * server, checking both the toasts the screens raise and what ends up stored on the device and on
 * the server. Each test starts from the launcher and walks from screen to screen. forResult picks
 * up the activity that the current caller started for a result, and deliver hands the finished
 * screen's result back to that caller, so each deliver must follow the forResult for the same
 * screen with caller and request left as they were. Input goes in through type and click, and
 * toast blocks until the expected message has appeared.
 */
package com.jalrodex.business.service.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.ui.findpassword.ForgetPasswordActivity;
import com.jalrodex.business.service.ui.findpassword.ModifyPasswordActivity;
import com.jalrodex.business.service.ui.findpassword.ObtainVerificationCodeActivity;
import com.jalrodex.business.service.ui.main.MainActivity;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 log in, J3 register, J4 reset a forgotten password: the account screens, from the launcher on. */
public class LoginActivityTest extends AppTest {


    /**
     * The activity that started the screen under test and will receive its result. loginScreen
     * sets it to the launcher; the register tests replace it with the login screen so registration
     * reports back there.
     */
    private Activity caller;
    /**
     * The start-for-result request that forResult took off caller's queue. deliver passes its
     * intent back so the result reaches the matching request. Each forResult call overwrites it,
     * so only the most recently taken screen can be delivered.
     */
    private IntentForResult request;

    /** The launcher with no stored worker: StartActivity opens the login screen for a result. */
    private LoginActivity loginScreen() {
        caller = launch();
        return forResult(LoginActivity.class);
    }

    /** Starts the screen the current caller asked for with startActivityForResult. */
    private <T extends Activity> T forResult(Class<T> cls) {
        // getNextStartedActivityForResult consumes the request from the shadow's queue, so each
        // pending start can be taken only once; with none pending it returns null and the next
        // line throws.
        request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(cls.getName(), request.intent.getComponent().getClassName());
        // The screen is started from the caller's own intent, so any extras the caller put in
        // reach it.
        return cls.cast(start(request.intent));
    }

    /** Android hands the finished screen's result back to its caller. */
    private void deliver(Activity finished) {
        // Waits until the screen has called finish(), since its result is only final then; the
        // label names the screen so that a timeout says which one never closed.
        waitFor(finished.getLocalClassName() + " to finish", finished::isFinishing);
        // receiveResult matches the intent to the request code caller used and runs caller's
        // onActivityResult with the code and data the finished screen set.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Writes straight into the field with setText rather than typing keystrokes.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // Clears the last toast first, so a following toast() call can only be satisfied by a
        // toast this click raised. Otherwise two clicks in a row that fail with the same message
        // would let the second check pass at once.
        ShadowToast.reset();
        // performClick runs the listener synchronously, but network work it starts finishes later,
        // which is why every check after a click waits.
        a.findViewById(id).performClick();
    }

    private void toast(int res) {
        // Resolves the string resource first, then waits exactly as for literal text.
        toast(app.getString(res));
    }

    private static void toast(String text) {
        // Keeps polling while there is no toast or a different one; text.equals handles a null
        // latest toast without throwing.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logIn() {
        String phone = newPhone();
        registerWorker(phone, "secret1");
        LoginActivity login = loginScreen();
        type(login, R.id.et_user_name, phone);
        type(login, R.id.et_password, "secret2");
        // A wrong password reaches the server, which answers with its own message; the screen
        // shows it and nobody is signed in.
        click(login, R.id.btn_login);
        toast("wrong password"); // 1043: the server's own message
        assertFalse(UserManager.getInstance().isLogin());

        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        // The right password makes the login screen finish with a result; the launcher receives
        // it, opens the main screen and finishes itself, as the next two checks show.
        deliver(login);
        follow(MainActivity.class);
        assertTrue(caller.isFinishing());
        // The signed-in worker is kept as JSON under key_worker; its phone and login key must
        // match the server's record for that number.
        Worker stored = Worker.parseFromJson(ServiceUtils.getSharePreferences().getString("key_worker", ""));
        assertEquals(phone, stored.getPhone());
        assertEquals(server.getWorkers().get(phone).get("loginKey").getAsString(), stored.getLoginKey());
        // the IM stand-in keeps the account it logged in with
        assertEquals(stored.getHxAccount(), app.getSharedPreferences("hyphenate", 0).getString("user", null));
        // the password travels in the form body, not in the URL that servers and proxies log
        assertTrue(server.getAccessLog().contains("POST /worker/loginV2"));
    }

    @Test
    public void loginChecksServerCodesAndCancel() {
        LoginActivity login = loginScreen();
        // The local checks run in a fixed order before any request: empty user name, then empty
        // password, then a malformed phone such as the seven-digit 1390012.
        click(login, R.id.btn_login);
        toast(R.string.toast_user_not_empty);
        assertNull("nothing sent", ShadowDialog.getLatestDialog());
        type(login, R.id.et_user_name, "1390012");
        click(login, R.id.btn_login);
        toast(R.string.toast_password_not_empty);
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login);
        toast(R.string.toast_input_phone_error);
        assertNull("nothing sent", ShadowDialog.getLatestDialog());
        // A well-formed but unregistered number passes every local check and is refused by the
        // server.
        type(login, R.id.et_user_name, newPhone());
        click(login, R.id.btn_login);
        toast("worker not found"); // 1044
        // With no active network the screen reports the problem itself, for the same input that
        // reached the server just before.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(login, R.id.btn_login);
        toast(R.string.network_unavailable);

        // Back on the login screen: StartActivity tells the sign-in was cancelled and closes.
        login.finish();
        // deliver hands the login screen's result to the launcher, which then shows the cancel
        // toast and finishes.
        deliver(login);
        toast(R.string.toast_login_cancel);
        assertTrue(caller.isFinishing());
    }

    @Test
    public void register() {
        // Here the login screen is the caller, so the registration result goes back to it rather
        // than to the launcher.
        caller = loginScreen();
        click(caller, R.id.tv_register);
        RegisterActivity register = forResult(RegisterActivity.class);
        String phone = newPhone();
        type(register, R.id.et_user_name, phone);
        click(register, R.id.btn_verification);
        // The code arrives asynchronously and the screen fills it in itself. The wait ends once
        // the field is non-empty, and the next lines check it is exactly the code the server
        // recorded for this phone.
        waitFor("the code", () -> text(register, R.id.et_verification_code).length() > 0);
        String code = server.getSmsCodes().get(phone);
        assertEquals(code, text(register, R.id.et_verification_code));
        // Right after sending, the button reads the countdown at 60. Moving the main looper clock
        // on by one second makes it 59, and the button stays disabled while counting.
        assertEquals(register.getString(R.string.refresh_verification_code, "60"), text(register, R.id.btn_verification));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(register.getString(R.string.refresh_verification_code, "59"), text(register, R.id.btn_verification));
        assertFalse(register.findViewById(R.id.btn_verification).isEnabled());

        type(register, R.id.et_user_password, "secret1");
        // Appending a digit gives a code that differs from the real one whatever its value, so the
        // server rejects it.
        type(register, R.id.et_verification_code, code + "0");
        click(register, R.id.btn_submit);
        toast(R.string.verification_code_error); // 1001
        type(register, R.id.et_verification_code, code);
        click(register, R.id.btn_submit);
        toast(R.string.toast_register_success);
        // After success the screen finishes; delivering its result puts the phone into the login
        // screen and moves focus to its password field.
        deliver(register);
        assertEquals(phone, text(caller, R.id.et_user_name));
        assertTrue(caller.findViewById(R.id.et_password).hasFocus());
        // The server keeps an MD5 hex digest of the password; the case-insensitive comparison
        // accepts either letter case of the hex digits.
        assertTrue(server.getWorkers().get(phone).get("passwordMd5").getAsString().equalsIgnoreCase(Utils.getMD5("secret1")));
    }

    @Test
    public void registerChecksServerCodeAndCountdownEnd() {
        String taken = newPhone();
        // The number is registered first, so submitting it later gets the server's
        // already-registered answer.
        registerWorker(taken, "secret1");
        caller = loginScreen();
        click(caller, R.id.tv_register);
        RegisterActivity register = forResult(RegisterActivity.class);
        // The code button checks only the phone: first that it is empty, then, with the first
        // digit replaced by 2, that it is malformed.
        click(register, R.id.btn_verification);
        toast(R.string.toast_phone_number_not_empty);
        // Submit checks run in this order: user name, password, password format (1234 is refused),
        // verification code. Each step below fixes only the field the previous toast named.
        click(register, R.id.btn_submit);
        toast(R.string.toast_user_not_empty);
        type(register, R.id.et_user_name, "2" + taken.substring(1));
        click(register, R.id.btn_verification);
        toast(R.string.toast_input_right_phone);
        type(register, R.id.et_user_name, taken);
        click(register, R.id.btn_submit);
        toast(R.string.toast_password_not_empty);
        type(register, R.id.et_user_password, "1234");
        click(register, R.id.btn_submit);
        toast(R.string.toast_input_right_password);
        type(register, R.id.et_user_password, "secret1");
        click(register, R.id.btn_submit);
        toast(R.string.toast_verification_not_empty);
        type(register, R.id.et_verification_code, "1234");
        // Even with an arbitrary code the answer is the already-registered message, so the server
        // judges the number before the code.
        click(register, R.id.btn_submit);
        toast(R.string.phone_has_registered); // 1020

        // The countdown gives the button back after 60 s.
        type(register, R.id.et_user_name, newPhone());
        // A fresh number lets the code request succeed, so the countdown starts.
        click(register, R.id.btn_verification);
        String counting = register.getString(R.string.refresh_verification_code, "60");
        // Waits for the label to read 60, so the countdown has really started before the clock is
        // moved.
        waitFor("the countdown", () -> counting.equals(text(register, R.id.btn_verification)));
        // 61 seconds of looper time covers all 60 ticks and one more, after which the button is
        // enabled again and relabelled.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(register.findViewById(R.id.btn_verification).isEnabled());
        assertEquals(register.getString(R.string.get_verification_code), text(register, R.id.btn_verification));
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        String phone = newPhone();
        registerWorker(phone, "secret1");
        LoginActivity login = loginScreen();
        type(login, R.id.et_user_name, newPhone()); // not registered
        // The forget screen is opened with a plain start, not for a result, so follow takes it.
        // Nothing is typed into it before the first click, so the refusal concerns the number
        // carried over from the login screen.
        click(login, R.id.tv_forget_password);
        ForgetPasswordActivity forget = follow(ForgetPasswordActivity.class);
        click(forget, R.id.btn_sms_find_password);
        toast(R.string.toast_phone_unregister);
        type(forget, R.id.et_account, phone);
        // The registered number passes, the server sends a code, and the screen goes on to the
        // code screen.
        click(forget, R.id.btn_sms_find_password);

        // A one-element array lets the lambda hand out the intent it found. Each poll consumes one
        // started activity, so other activities started in the meantime are passed over.
        Intent[] next = new Intent[1];
        waitFor("the code screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(ObtainVerificationCodeActivity.class.getName()));
        // Built through a controller rather than start, so the test can pause, stop and later
        // restart this same instance, as Android does when another screen covers it and is then
        // closed.
        ActivityController<ObtainVerificationCodeActivity> screen =
                Robolectric.buildActivity(ObtainVerificationCodeActivity.class, next[0]).setup();
        ObtainVerificationCodeActivity obtain = screen.get();
        waitFor("the code", () -> text(obtain, R.id.et_verification_code).length() > 0);
        String code = server.getSmsCodes().get(phone);
        assertEquals(code, text(obtain, R.id.et_verification_code));
        // A wrong code goes on with the new password, and the server refuses it (1001).
        type(obtain, R.id.et_verification_code, code + "0");
        click(obtain, R.id.btn_next_step);
        // The password screen now covers the code screen, so the code screen is paused and stopped
        // before the next screen is taken.
        screen.pause().stop();
        ModifyPasswordActivity wrong = follow(ModifyPasswordActivity.class);
        type(wrong, R.id.et_password, "newpass1");
        // The wrong code travels with the new password and fails only at this step.
        click(wrong, R.id.btn_submit_password);
        toast(R.string.toast_modify_password_failed);
        // Back on the code screen: no new code is sent, so the one the user holds still counts.
        wrong.finish();
        // Coming back runs onRestart, onStart and onResume; settle lets anything they started
        // finish before the server's code is compared.
        screen.restart().start().resume();
        settle();
        // The server's code for this phone is unchanged, so coming back requested no new one and
        // the code typed next is still valid.
        assertEquals(code, server.getSmsCodes().get(phone));
        type(obtain, R.id.et_verification_code, code);
        click(obtain, R.id.btn_next_step);

        ModifyPasswordActivity modify = follow(ModifyPasswordActivity.class);
        // The tip masks the phone: the first three characters, six asterisks, then everything from
        // index 9 on, which leaves the last two digits of an 11-digit number.
        assertTrue(text(modify, R.id.tv_modify_password_tips).contains(phone.substring(0, 3) + "******" + phone.substring(9)));
        type(modify, R.id.et_password, "newpass1");
        click(modify, R.id.btn_submit_password);
        toast(R.string.toast_modify_password_success);
        assertTrue(server.getWorkers().get(phone).get("passwordMd5").getAsString().equalsIgnoreCase(Utils.getMD5("newpass1")));

        // StartActivity logs in with the new password by itself.
        caller = follow(StartActivity.class);
        // Nothing is typed: the login screen finishes by itself and is delivered, and the launcher
        // goes on to the main screen.
        deliver(forResult(LoginActivity.class));
        follow(MainActivity.class);
        assertEquals(phone, UserManager.getInstance().getCurrentWorker().getPhone());
    }

    @Test
    public void resetPasswordChecks() {
        String phone = newPhone();
        registerWorker(phone, "secret1");
        // The forget screen is started directly with a malformed number in the data extra. That
        // number is what the first click checks, so it fails the account check.
        ForgetPasswordActivity forget = (ForgetPasswordActivity) start(new Intent(app, ForgetPasswordActivity.class)
                .putExtra("data", "2" + phone.substring(1)));
        click(forget, R.id.btn_sms_find_password);
        toast(R.string.toast_account_error);
        type(forget, R.id.et_account, phone);
        click(forget, R.id.btn_sms_find_password);
        ObtainVerificationCodeActivity obtain = follow(ObtainVerificationCodeActivity.class);
        waitFor("the code", () -> text(obtain, R.id.et_verification_code).length() > 0);
        // The code the screen filled in is kept, then cleared to reach the empty-code check.
        String code = text(obtain, R.id.et_verification_code);
        type(obtain, R.id.et_verification_code, "");
        click(obtain, R.id.btn_next_step);
        toast(R.string.toast_verification_not_empty);
        type(obtain, R.id.et_verification_code, code);
        click(obtain, R.id.btn_next_step);

        ModifyPasswordActivity modify = follow(ModifyPasswordActivity.class);
        click(modify, R.id.btn_submit_password);
        toast(R.string.toast_password_not_empty);
        // short has five characters and is refused locally as too short; newpass1 passes the local
        // checks.
        type(modify, R.id.et_password, "short");
        click(modify, R.id.btn_submit_password);
        toast(R.string.toast_password_too_short);
        post("/worker/sendmsg?phone=" + phone); // a newer code replaces the one the screen holds
        type(modify, R.id.et_password, "newpass1");
        click(modify, R.id.btn_submit_password);
        toast(R.string.toast_modify_password_failed);
        // On failure the password screen stays open, so the user can try again.
        assertFalse(modify.isFinishing());
    }
}
