/*
 * Checks the worker's own profile screen and a car owner's details screen against the records the
 * app keeps in preferences, on the server and in the local database. ownProfileAndLogout walks
 * from the launcher to the profile and out again through logout, checking that the stored worker,
 * UserManager and the chat client are all signed out. profileOf rewrites the stored worker and
 * starts the profile screen again, so the job list and rating can be checked for chosen values.
 * The details screen is opened from a chat screen's title and loads its data asynchronously, so
 * its checks wait for the contact field first.
 */
package com.jalrodex.business.service.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.EMClient;
import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.DbManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.ui.chat.ChatActivity;
import com.jalrodex.business.service.ui.main.MainActivity;
import com.jalrodex.business.service.utils.ServiceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 own profile and logout, J12 another user's details. */
public class ProfileTest extends AppTest {

    @Test
    public void ownProfileAndLogout() {
        // With a worker signed in, the launcher goes straight on to the main screen, as the next
        // follow shows.
        Worker worker = signIn();
        launch();
        MainActivity main = follow(MainActivity.class);
        main.findViewById(R.id.btn_user).performClick();
        PersonInfoActivity profile = follow(PersonInfoActivity.class);
        assertEquals(worker.getName(), text(profile, R.id.tv_user_name));
        assertEquals(worker.getPhone(), text(profile, R.id.tv_contact));
        assertEquals(worker.getFoursName(), text(profile, R.id.tv_company));
        assertEquals(worker.getWorkExperience(), text(profile, R.id.tv_experience));
        // A single-bit service type maps to the jobs array by bit position minus one: type 2 has
        // one trailing zero, so it shows entry 0.
        int bit = Integer.numberOfTrailingZeros(worker.getServiceType()) - 1;
        assertEquals(app.getResources().getStringArray(R.array.array_jobs)[bit], text(profile, R.id.tv_job));
        assertEquals(0f, ((RatingBar) profile.findViewById(R.id.rb_work_grade)).getRating(), 0);
        assertEquals(worker.isMan(), ((CheckBox) profile.findViewById(R.id.cb_sex)).isChecked());

        profile.findViewById(R.id.btn_exit).performClick();
        // Idling the main looper runs the click's posted work, so the confirmation dialog exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming runs the logout; the second idle lets its posted work finish before the
        // checks.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.isFinishing());
        // Logout leaves key_worker as an empty string rather than removing it; with a removed key
        // the null default would fail this check.
        assertEquals("", ServiceUtils.getSharePreferences().getString("key_worker", null));
        assertFalse(UserManager.getInstance().isLogin());
        // The Hyphenate chat client is signed out as well.
        assertFalse(EMClient.getInstance().isLoggedInBefore());
        // With no worker left, the app goes back to the launcher, which asks for a login again.
        follow(StartActivity.class);
        follow(LoginActivity.class);
    }

    @Test
    public void profileJoinsJobsAndAveragesRating() {
        signIn();
        // Service type 2|8 and 9 points in 2 ratings; then a type with no job bit.
        PersonInfoActivity profile = profileOf(10, 9, 2);
        assertEquals("Sales consultant、Roadside assistance", text(profile, R.id.tv_job));
        assertEquals(4.5f, ((RatingBar) profile.findViewById(R.id.rb_work_grade)).getRating(), 0);
        // Type 1 sets only bit 0, which has no job entry, so the screen falls back to the unknown
        // text.
        assertEquals(app.getString(R.string.unknow), text(profileOf(1, 0, 0), R.id.tv_job));
    }

    @Test
    public void anotherUsersDetails() {
        signIn();
        // Each row: chat account, name, car model, plate, phone, and whether the sex box should be
        // checked.
        String[][] owners = {{"u2001_svc", "Li Si", "Volkswagen Passat", "B12345", "13900000001", "true"},
                {"u2002_svc", "Wang Fang", "Toyota Corolla", "C67890", "13900000002", "false"}};
        for (String[] owner : owners) {
            // The chat screen as the conversation list opens it; its title opens the details.
            ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                    new Intent(app, ChatActivity.class).putExtra("data", owner[0]).putExtra("data2", owner[1])).setup();
            chat.get().findViewById(R.id.tv_mid_title).performClick();
            UserInfoActivity info = follow(UserInfoActivity.class);
            // The details arrive asynchronously; the contact field stays empty until they do.
            waitFor("details of " + owner[1], () -> !text(info, R.id.tv_contact).isEmpty());
            // The name is shown through the format_car_user template, not on its own.
            assertEquals(app.getString(R.string.format_car_user, owner[1]), text(info, R.id.tv_user_name));
            assertEquals(owner[2], text(info, R.id.tv_car_type));
            assertEquals(owner[3], text(info, R.id.tv_car_number));
            assertEquals(owner[4], text(info, R.id.tv_contact));
            assertEquals(Boolean.parseBoolean(owner[5]), ((CheckBox) info.findViewById(R.id.cb_sex)).isChecked());
            // Loaded details are also saved in the local database under the chat account.
            User stored = DbManager.getInstance(app).queryUserByHxAccount(owner[0]);
            assertEquals(owner[1], stored.getName());
            // The chat screen is destroyed before the next row, so the two runs stay apart.
            chat.pause().stop().destroy();
        }
    }

    @Test
    public void unknownUserFailsToLoad() {
        signIn();
        // The server does not know this account, so loading fails.
        UserInfoActivity info = (UserInfoActivity) start(new Intent(app, UserInfoActivity.class).putExtra("data", "u9999_svc"));
        waitFor("failure", () -> app.getString(R.string.fetch_user_info_failed).equals(lastToast()));
        // On failure the fields stay blank and nothing is written to the database.
        assertEquals("", text(info, R.id.tv_contact));
        assertNull(DbManager.getInstance(app).queryUserByHxAccount("u9999_svc"));
    }

    /** The profile screen for the signed-in worker as stored with other service type and ratings. */
    private PersonInfoActivity profileOf(int serviceType, double totalPoint, int count) {
        // Reads the worker JSON the sign-in stored and overwrites only the three fields under
        // test, keeping every other value.
        JsonObject w = JsonParser.parseString(ServiceUtils.getSharePreferences().getString("key_worker", "")).getAsJsonObject();
        w.addProperty("serviceType", serviceType);
        w.addProperty("totalPoint", totalPoint);
        w.addProperty("count", count);
        // commit writes synchronously, so the new record is in place before the screen starts.
        ServiceUtils.getSharePreferences().edit().putString("key_worker", w.toString()).commit();
        // Dropping UserManager's state makes the profile screen read the edited record rather than
        // the worker already held in memory.
        UserManager.getInstance().onDestroy();
        return (PersonInfoActivity) start(new Intent(app, PersonInfoActivity.class));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
