/*
 * Drives MainActivity's conversation list through Robolectric. Messages from owner accounts are
 * handed to the IM client, and each row is read back as its visible texts through the list and row
 * helpers. The tests cover the order and content of rows, pull to refresh, reopening after the
 * user manager is torn down, tapping into a chat, and the background notification and badge. They
 * also cover deletion through a confirmation dialog, a recycled row, the double back press and the
 * hiding of invalid messages. Each test signs a worker in and, where messages are involved, sets
 * me to its IM account before sending any.
 */
package com.jalrodex.business.service.ui.main;

import android.app.*;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.*;
import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.*;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.service.NotificationService;
import com.jalrodex.business.service.ui.chat.ChatActivity;
import com.jalrodex.business.service.utils.thread.CoreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import static com.jalrodex.business.service.ui.chat.ChatTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J14–J17: the conversation list; then the invalid messages it hides. */
public class ConversationListTest extends AppTest {

    MainActivity main() {
        // the intent StartActivity's MainActivity.launch builds
        return (MainActivity) start(new Intent(app, MainActivity.class));
    }

    /**
     * Looks the list up on the given activity, so it also works for a second MainActivity started
     * later in the same test.
     */
    static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.lv_message_list);
    }

    /**
     * Child i is the i-th row laid out on screen; the assertions read its texts in the order name,
     * summary, time and, if present, unread count.
     */
    static List<String> row(ListView lv, int i) {
        return visibleTexts(lv.getChildAt(i));
    }

    /** MainActivity's update check runs on CoreManager's worker while the app is still there. */
    @Test
    public void conversationList() {
        me = signIn().getHxAccount();
        EMMessage one = text(U1, "Hi one");
        text(U2, "Hi two");
        // A type 4 envelope carrying an address and coordinates appears in its row as the location
        // summary string, not as the JSON.
        EMMessage two = in(env(U2, 4, json("address", "8 Bund Rd", "lat", 31.2, "lon", 121.4)));
        launch();
        MainActivity main = follow(MainActivity.class);
        ListView lv = list(main);
        // Names arrive asynchronously, so the row checks wait until both owners' names have been
        // filled in.
        waitFor("owners' names", () -> visibleTexts(lv).containsAll(asList("Li Si", "Wang Fang")));
        // newest first: name, summary, time, unread count
        assertEquals(asList("Wang Fang", app.getString(R.string.message_summary_location), hhmm(two.getMsgTime()), "2"), row(lv, 0));
        // Li Si has one unread text; Wang Fang sits above with a text and the newer location
        // message, hence a count of 2.
        assertEquals(asList("Li Si", "Hi one", hhmm(one.getMsgTime()), "1"), row(lv, 1));
        assertEquals(View.GONE, main.findViewById(R.id.tv_empty_view).getVisibility());
        // the names came from the server and are kept in the local database
        assertEquals("Wang Fang", DbManager.getInstance(app).queryUserByHxAccount(U2).getName());

        // pull to refresh reloads: the worker's reply sent from a chat shows up
        long replied = MessageManager.getInstance().sendTextMessage("On my way", U3, null).getCreateDate();
        // pull drags the refresh frame and waits for three rows, the third being U3's
        // conversation, which the worker's own message created.
        pull(main.findViewById(R.id.material_style_ptr_frame), () -> lv.getChildCount() == 3);
        waitFor("name", () -> row(lv, 0).contains("Zhao Lei"));
        // The last message in this conversation was sent by the worker, so the row shows no unread
        // count and holds only three texts.
        assertEquals(asList("Zhao Lei", "On my way", hhmm(replied)), row(lv, 0));

        // a new process: the names come from the local database, with no server round trip
        UserManager.getInstance().onDestroy();
        // With the user manager torn down, a fresh MainActivity must still order the rows newest
        // first and show every name.
        MainActivity again = main();
        ListView rows = list(again);
        assertEquals(asList("Zhao Lei", "Wang Fang", "Li Si"),
                asList(row(rows, 0).get(0), row(rows, 1).get(0), row(rows, 2).get(0)));

        // a tap opens the chat with that owner
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        // The chat is started for a result, and its extras carry the owner's IM account in data
        // and the display name in data2.
        Intent chat = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(asList(U1, "Li Si"), asList(chat.getStringExtra("data"), chat.getStringExtra("data2")));
    }

    @Test
    public void incomingMessagesOnList() throws Exception {
        Worker worker = signIn();
        me = worker.getHxAccount();
        MainActivity main = main();
        ListView lv = list(main);
        TextView empty = (TextView) main.findViewById(R.id.tv_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // NotificationService, as MainActivity starts it
        Intent started;
        // Skips any other services MainActivity starts until NotificationService's intent comes
        // up, then builds the service from that intent so its listener can be checked later.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!NotificationService.class.getName().equals(started.getComponent().getClassName()));
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().get();

        text(U1, "Is my car ready?");
        waitFor("row", () -> lv.getChildCount() == 1 && row(lv, 0).contains("Li Si"));
        assertEquals(asList("Li Si", "Is my car ready?"), row(lv, 0).subList(0, 2));
        assertEquals(View.GONE, empty.getVisibility());
        // uploaded returns the fields the app sent to the server for that message, under the keys
        // the app uses.
        Map<String, String> up = uploaded(server, "Is my car ready?");
        assertEquals(asList(U1, "Li Si", me, worker.getName(), "0", "1"),
                asList(up.get("fha"), up.get("fn"), up.get("tha"), up.get("tn"), up.get("mf"), up.get("ct")));
        // the prompt tone: loaded at the first message, played once loaded
        Field pool = SoundPoolManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(SoundPoolManager.getInstance(app));
        shadowOf(sounds).notifyResourceLoaded(R.raw.sound_message_reviced, true);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sound_message_reviced));

        // in the background: a notification naming the owner and the message, and the badge
        Field field = EMChatManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(EMClient.getInstance().chatManager());
        waitFor("service listening", () -> listeners.contains(service));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        // A cached importance for the app's own process makes the app appear to be in the
        // background, which is the case that should produce a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        text(U2, "Where are you?");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor("notification", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Wang Fang", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Where are you?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent badge = null;
        // Keeps the last badge broadcast; it must count both unread messages, one from each owner.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) badge = i;
        }
        assertEquals(2, badge.getIntExtra("badge_count", -1));
        // The background message must reach the server too; uploaded is called here only for its
        // check.
        uploaded(server, "Where are you?");
    }

    @Test
    public void deleteConversation() {
        me = signIn().getHxAccount();
        text(U1, "a");
        text(U2, "b");
        MainActivity main = main();
        ListView lv = list(main);
        waitFor("rows", () -> visibleTexts(lv).containsAll(asList("Li Si", "Wang Fang")));
        // The first pass cancels and must leave both rows in place; the second pass confirms.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            // The long-click handler must consume the press and open the confirmation dialog.
            assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.message_delete_conversation),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            if (button == AlertDialog.BUTTON_POSITIVE) {
                text(U1, "c"); // the rows shift while the dialog is open
                waitFor("Li Si on top", () -> lv.getChildCount() == 2 && row(lv, 0).contains("c"));
            }
            // Confirming deletes Wang Fang's conversation, which was row 0 at the long press, even
            // though Li Si's now sits at row 0.
            dialog.getButton(button).performClick();
            // Idling the main looper lets the work the click posted run before the next pass or
            // the final checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, lv.getChildCount());
        assertEquals("Li Si", row(lv, 0).get(0));
        // Deletion must remove the conversation from the IM client as well, not only the row.
        assertNull(EMClient.getInstance().chatManager().getConversation(U2));
        assertNotNull(EMClient.getInstance().chatManager().getConversation(U1));
    }

    /** A row the list hands on to another conversation shows only that one's owner. */
    @Test
    public void recycledRowShowsItsOwnOwner() throws Exception {
        me = signIn().getHxAccount();
        text(U2, "b");
        MainActivity main = main();
        ListView lv = list(main);
        waitFor("Wang Fang", () -> visibleTexts(lv).contains("Wang Fang"));
        text(U1, "a"); // on top; Li Si is looked up on the server
        // as the list recycles a row: bound to Li Si's conversation, then at once to Wang Fang's
        View row = lv.getAdapter().getView(0, null, lv);
        lv.getAdapter().getView(1, row, lv);
        // Once settle lets pending work finish, the late lookup for Li Si must not overwrite the
        // name of the row's latest binding.
        settle();
        assertEquals("Wang Fang", ((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void backTwiceWithinASecondLeaves() {
        signIn();
        MainActivity main = main();
        main.onBackPressed();
        assertEquals(app.getString(R.string.press_again_to_back), lastToast());
        // 1100 ms is past the one-second window, so the next press starts over with a new toast
        // instead of leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int toasts = ShadowToast.shownToastCount();
        main.onBackPressed();   // more than a second later: asks again
        assertEquals(app.getString(R.string.press_again_to_back), lastToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // 500 ms after the second press falls inside the window, so the third press finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void invalidMessagesAreMarkedReadAndHidden() {
        me = signIn().getHxAccount();
        MainActivity main = main();
        ListView lv = list(main);
        // A notice addressed to another worker and a type 8 envelope with empty JSON are both
        // invalid.
        EMMessage forOther = notice(U3, "For someone else", "w_other");
        EMMessage bad = in(env(U3, 8, "{}"));
        // marked read in the owner's conversation (issue 6), none made for the worker's own account
        assertFalse(forOther.isUnread() || bad.isUnread());
        assertNull(EMClient.getInstance().chatManager().getConversation(me));
        text(U1, "valid");
        // Only the valid text makes a row; the invalid messages from U3 leave no Zhao Lei row
        // behind.
        waitFor("row", () -> lv.getChildCount() == 1 && row(lv, 0).contains("Li Si"));
        assertEquals("valid", row(lv, 0).get(1));
        // a notice for every worker is valid: the conversation shows, with one unread message
        notice(U3, "Shop closes at 6", null);
        waitFor("rows", () -> lv.getChildCount() == 2 && row(lv, 0).contains("Zhao Lei"));
        assertEquals(asList("Zhao Lei", "Shop closes at 6"), row(lv, 0).subList(0, 2));
        assertEquals("1", row(lv, 0).get(3));
    }
}
