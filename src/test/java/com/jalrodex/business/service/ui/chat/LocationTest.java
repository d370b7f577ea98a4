/*
 * Robolectric tests that drive the chat's location features: picking and sending a place, opening
 * a received location on a map, live location sharing with the car owner, and periodic position
 * reports for open SOS orders. Each test signs in and prepares the device through helpers, such as
 * a last known GPS fix, geocoder results and incoming messages. It then acts on activity views and
 * checks the sent commands, uploads and screen state. Time passes only when the main looper is
 * advanced, so each wait for a fetch or a periodic report is an idle call or a waitFor poll.
 */
package com.jalrodex.business.service.ui.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.SharedGeocoder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.models.message.messageInfo.LocationInfo;
import com.jalrodex.business.service.models.message.command.commandInfo.CommonShareLocationCMD;
import com.jalrodex.business.service.service.SendCommandService;
import com.jalrodex.business.service.ui.ShareLocationActivity;
import com.jalrodex.business.service.ui.common.MapActivity;
import com.jalrodex.business.service.ui.main.MainActivity;
import com.jalrodex.business.service.views.message.IMessageView;
import com.jalrodex.business.service.views.message.ReceiveLocationView;
import com.jalrodex.business.service.views.message.SendLocationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23–J26: sending, viewing and sharing locations, and the position report to open SOS orders. */
public class LocationTest extends AppTest {
    /**
     * The car owner whose chat most tests open; it is also the expected recipient of share
     * commands and of the first SOS order's report.
     */
    private static final String OWNER = "u2001_svc";

    /**
     * Walks the picker: with no fix nothing is chosen, so sending is refused; a simulated fix
     * fills the list, reaching its end loads more, and a search replaces it before a row is sent.
     */
    @Test
    public void sendMyLocation() throws Exception {
        signIn();
        places(13, "Near");
        ChatActivity chat = chat(OWNER);
        popup(chat, R.id.tv_send_location);
        ChatSendLocationActivity send = follow(ChatSendLocationActivity.class);
        send.findViewById(R.id.tv_send_location).performClick();
        // With no fix yet no place is selected, so the send button only shows a toast.
        assertEquals(app.getString(R.string.please_selecte_location), lastToast());

        // simulateLocation pushes the fix to registered listeners, while fix itself only sets the
        // last known location.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(31.23, 121.47));
        idle(100);
        ListView list = (ListView) send.findViewById(R.id.list_send_destination);
        // The 13 geocoder places give 12 rows at first and 15 after the list end is reached, so
        // the remaining places arrive as a later page.
        assertEquals(12, list.getCount());
        // The header row joins sub-locality, thoroughfare and sub-thoroughfare of the first
        // address: "Huangpu" + "Nanjing Road" + "100".
        assertEquals("HuangpuNanjing Road100", visibleTexts(list).get(0));
        // Selecting the last row scrolls to the end, which asks for the next page.
        list.setSelection(list.getCount() - 1);
        idle(100);
        assertEquals(15, list.getCount());
        list.setSelection(list.getCount() - 1);
        idle(100);
        // "Near 12" is the thirteenth place, so it can appear only after the later page.
        assertTrue(visibleTexts(list).contains("Near 12"));

        places(2, "Bund");
        ((EditText) send.findViewById(R.id.search_location)).setText("Bund");
        idle(400);
        // Two Bund places give 4 rows, two more than the places, just as 10 places give 12 in the
        // paging test.
        assertEquals(4, list.getCount());
        assertEquals("Bund 1", visibleTexts(list).get(3));
        // The row picked here is, per the checks below, "Bund 1" at 31.23 + 0.001 = 31.231 and
        // 121.47 + 0.001 = 121.471.
        list.performItemClick(null, 2, 0);
        idle(10);
        send.findViewById(R.id.tv_send_location).performClick();
        assertTrue(send.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself, so the picker's
        // result intent is delivered to the chat by hand, and the chat then sends the message.
        shadowOf(chat).receiveResult(send.getIntent(), Activity.RESULT_OK, shadowOf(send).getResultIntent());

        // The upload's content type "4" is the same number as the body's "type" field checked
        // below.
        waitFor("upload", () -> uploads("4").size() == 1);
        EMMessage sent = EMClient.getInstance().chatManager().getConversation(OWNER).getLastMessage();
        assertEquals(EMMessage.Status.SUCCESS, sent.status());
        // The message text is a JSON envelope whose "content" is itself a JSON string, so it is
        // parsed twice.
        JsonObject body = JsonParser.parseString(((EMTextMessageBody) sent.getBody()).getMessage()).getAsJsonObject();
        assertEquals(4, body.get("type").getAsInt());
        JsonObject info = JsonParser.parseString(body.get("content").getAsString()).getAsJsonObject();
        assertEquals("Bund 1", info.get("poi").getAsString());
        assertEquals(31.231, info.get("lat").getAsDouble(), 1e-9);
        // The picture URL puts longitude before latitude, 121.471_31.231, followed by zoom 15 and
        // a 400x400 size.
        assertTrue(info.get("url").getAsString().endsWith("/map/map_121.471_31.231_z15_400x400.png"));
        assertTrue(uploads("4").get(0).get("c").contains(info.get("address").getAsString()));
        // The uploaded text holds the address and ends with the picked coordinates, longitude
        // 121.471 before latitude 31.231.
        assertTrue(uploads("4").get(0).get("c").endsWith("经度:121.471,纬度:31.231"));
        List<String> texts = visibleTexts(chat.findViewById(R.id.lv_message_list));
        // The list's texts serve as the failure message, so a miss shows what was on screen.
        assertTrue(texts.toString(), texts.contains("Bund 1") && texts.contains(info.get("address").getAsString()));
    }

    /**
     * A received location opens a map titled with its poi over its address; with no poi the
     * address becomes the title.
     */
    @Test
    public void viewLocation() throws Exception {
        Worker worker = signIn();
        // This last known fix becomes the worker's own marker, which is expected first on the map.
        fix(31.20, 121.40);
        handIn(worker, location("People's Square", "120 Nanjing Road", 31.2336, 121.4752));
        // The null poi makes the address the title, as the second map shows.
        handIn(worker, location(null, "8 Century Avenue", 31.2400, 121.5000));
        ChatActivity chat = chat(OWNER);
        waitFor("two location rows", () -> views(chat.findViewById(R.id.lv_message_list), ReceiveLocationView.class).size() == 2);
        List<View> rows = views(chat.findViewById(R.id.lv_message_list), ReceiveLocationView.class);

        rows.get(0).findViewById(R.id.bg_location_screen_shot).performClick();
        MapActivity map = follow(MapActivity.class);
        assertEquals("People's Square", ((TextView) map.findViewById(R.id.location_title)).getText().toString());
        assertEquals("120 Nanjing Road", ((TextView) map.findViewById(R.id.location_des)).getText().toString());
        waitFor("markers", () -> markers(map, R.id.map_view).size() == 2);
        List<Marker> markers = markers(map, R.id.map_view);
        // Marker 0 is the worker's own position from the fix; marker 1 is the opened location.
        assertEquals(31.20, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("People's Square", markers.get(1).getTitle());
        assertEquals(121.4752, markers.get(1).getPosition().longitude, 1e-9);

        rows.get(1).findViewById(R.id.bg_location_screen_shot).performClick();
        MapActivity map2 = follow(MapActivity.class);
        assertEquals("8 Century Avenue", ((TextView) map2.findViewById(R.id.location_title)).getText().toString());
        assertEquals(31.24, markers(map2, R.id.map_view).get(1).getPosition().latitude, 1e-9);
    }

    /** A location view rebound to another location and back before that one's picture URL arrives keeps its map. */
    @Test
    public void reboundLocationViewKeepsItsMap() throws Exception {
        signIn();
        ChatActivity chat = chat(OWNER);
        // Row 0 pairs two receive views and row 1 two send views; each pass of the loop checks one
        // kind.
        IMessageView[][] pairs = {{new ReceiveLocationView(chat), new ReceiveLocationView(chat)},
                {new SendLocationView(chat), new SendLocationView(chat)}};
        for (int i = 0; i < 2; i++) {
            View view = (View) pairs[i][0], other = (View) pairs[i][1];
            LocationInfo shown = new LocationInfo(), late = new LocationInfo();
            // Adding i keeps the passes' latitudes apart, 30.11 and 30.22 and then 31.11 and
            // 31.22, so the second pass cannot reuse a picture from the first.
            shown.setLat(30.11 + i);
            late.setLat(30.22 + i);
            pairs[i][0].setMessageInfo(shown);
            waitFor("map", () -> map(view) != null);
            // The bitmap for the shown location; the final check compares it by identity.
            Bitmap own = map(view);
            pairs[i][0].setMessageInfo(late);
            // The view is bound back to the shown location before the late location's picture has
            // arrived; settle lets any pending load finish.
            pairs[i][0].setMessageInfo(shown);
            settle();
            // Another view showing that location: a load of the same picture ends with its load.
            pairs[i][1].setMessageInfo(late);
            waitFor("other map", () -> map(other) != null);
            // The same bitmap object and a hidden progress bar show that the late load neither
            // replaced the picture nor left the view loading.
            assertSame(own, map(view));
            assertEquals(View.GONE, view.findViewById(R.id.pb_progress).getVisibility());
        }
    }

    /**
     * Starting a share sends a command, opens the share screen, shows the bar and a share message;
     * a new fix sends another command; the owner's commands add and remove a marker; quitting
     * sends a stop.
     */
    @Test
    public void shareLiveLocation() throws Exception {
        Worker worker = signIn();
        fix(31.21, 121.41);
        // The chat binds to this instance, so its commands are the ones checked here.
        SendCommandService service = bindableService();
        ChatActivity chat = chat(OWNER);
        popup(chat, R.id.tv_share_location);
        waitFor("first share command", () -> commands("action_common_share_location").size() == 1);
        ShareLocationActivity share = follow(ShareLocationActivity.class);
        // worker_sharing_location is the bar text when the worker starts the share; the join test
        // sees sharing_location when the owner started it.
        assertEquals(app.getString(R.string.worker_sharing_location), text(chat, R.id.tv_sharing_location));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_notify_container).getVisibility());
        waitFor("upload of the share message", () -> uploads("5").size() == 1);
        // Each poll idles 20 ms so the list can redraw between checks.
        waitFor("share message shown", () -> {
            idle(20);
            return visibleTexts(chat.findViewById(R.id.lv_message_list)).contains(app.getString(R.string.format_sharing_location, worker.getName()));
        });
        JsonObject first = commands("action_common_share_location").get(0);
        assertEquals(OWNER, first.get("to").getAsString());
        assertEquals(31.21, first.get("lat").getAsDouble(), 1e-9);
        assertTrue(first.get("isSharingLocation").getAsBoolean());

        fix(31.22, 121.42);
        // With a new last known fix, advancing 5 s lets the next periodic command go out carrying
        // 121.42.
        idle(5000);
        waitFor("second share command", () -> commands("action_common_share_location").size() == 2);
        assertEquals(121.42, commands("action_common_share_location").get(1).get("lon").getAsDouble(), 1e-9);
        // Both commands carry the same createDate, so it marks the share session rather than each
        // report.
        assertEquals(first.get("createDate").getAsLong(), commands("action_common_share_location").get(1).get("createDate").getAsLong());

        waitFor("own marker", () -> markerAt(share, 31.21));
        // A command from another account must not add a marker on this chat's share screen, as
        // checked below.
        handIn(worker, shareCommand("u2002_svc", 31.30, 121.50, true));
        handIn(worker, shareCommand(OWNER, 31.25, 121.45, true));
        waitFor("owner's marker", () -> markerAt(share, 31.25));
        assertFalse(markerAt(share, 31.30));
        // A stop command, sharing false, removes the owner's marker.
        handIn(worker, shareCommand(OWNER, 0, 0, false));
        idle(10);
        assertFalse(markerAt(share, 31.25));

        share.findViewById(R.id.btn_quit_share_location).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(share.isFinishing());
        // The third command is the stop, with isSharingLocation false.
        JsonObject last = commands("action_common_share_location").get(2);
        assertFalse(last.get("isSharingLocation").getAsBoolean());
        assertEquals(View.GONE, chat.findViewById(R.id.layout_notify_container).getVisibility());
        assertTrue(visibleTexts(chat.findViewById(R.id.lv_message_list)).contains(app.getString(R.string.share_location_end)));
        waitFor("upload of the end notice", () -> uploads("9").size() == 1);
        // The service was created by hand, so the test destroys it.
        service.onDestroy();
    }

    @Test
    public void positionReportToOpenSosOrders() {
        Worker worker = signIn();
        // Two started SOS orders, for users 2001 and 2002, should get reports; a started repair
        // and a completed SOS for user 2003 should not.
        String sos1 = order("sos", 2001, worker, "start"), sos2 = order("sos", 2002, worker, "start");
        order("repair", 2003, worker, "start");
        order("sos", 2003, worker, "complete");
        fix(31.21, 121.41);
        launch();
        follow(MainActivity.class);
        // The main screen may start several services, so the loop skips forward to the
        // SendCommandService intent.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(SendCommandService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Android creates the service MainActivity started.
        SendCommandService service = Robolectric.buildService(SendCommandService.class, started).create().get();
        waitFor("two reports", () -> commands("action_appointment_share_location").size() == 2);
        List<JsonObject> cmds = commands("action_appointment_share_location");
        // Reports follow order creation: sos1 to u2001_svc and sos2 to u2002_svc, matching user
        // ids 2001 and 2002.
        assertEquals(sos1, cmds.get(0).get("orderNumber").getAsString());
        assertEquals("u2001_svc", cmds.get(0).get("to").getAsString());
        assertEquals(sos2, cmds.get(1).get("orderNumber").getAsString());
        assertEquals("u2002_svc", cmds.get(1).get("to").getAsString());
        assertEquals(31.21, cmds.get(1).get("lat").getAsDouble(), 1e-9);
        waitFor("uploads", () -> uploads("12").size() == 2);
        // At least one upload's content names the first SOS order.
        assertTrue(uploads("12").stream().anyMatch(u -> u.get("c").contains(sos1)));

        fix(31.22, 121.42);
        // After 5 s with the new fix, each open SOS order gets a second report, bringing the count
        // to 4.
        idle(5000);
        waitFor("next reports", () -> commands("action_appointment_share_location").size() == 4);
        assertEquals(121.42, commands("action_appointment_share_location").get(3).get("lon").getAsDouble(), 1e-9);
        // The count is still 4 after another 100 ms, so nothing went to user 2003's repair or
        // completed order.
        idle(100);
        assertEquals("no report for a repair or a completed order", 4, commands("action_appointment_share_location").size());
        service.onDestroy();
    }

    /** The place list's rules: later pages append once, a failed page can be fetched again, no result hides the list. */
    @Test
    public void sendLocationPlaceListPagesAndSearch() {
        signIn();
        places(10, "Near");
        fix(31.23, 121.47);
        // The picker is opened directly with the fix already set, so its first lookup uses that
        // position.
        ChatSendLocationActivity send = (ChatSendLocationActivity) start(new Intent(app, ChatSendLocationActivity.class));
        idle(100);
        ListView list = (ListView) send.findViewById(R.id.list_send_destination);
        // Ten places also give 12 rows: the places plus two more.
        assertEquals(12, list.getCount());
        list.setSelection(list.getCount() - 1);
        idle(100);
        assertEquals("an empty later page adds no rows", 12, list.getCount());

        places(10, "Bund");
        EditText search = (EditText) send.findViewById(R.id.search_location);
        search.setText("Bund");
        idle(400);
        assertEquals(12, list.getCount());
        // With an error message set, geocoder lookups fail, so the next page fails and the list
        // stays at 12 rows.
        shadowOf(SharedGeocoder.get(app)).setErrorMessage("offline");
        list.setSelection(list.getCount() - 1);
        idle(100);
        assertEquals(12, list.getCount());
        // Clearing the error and offering 12 Bund places lets a retry succeed.
        shadowOf(SharedGeocoder.get(app)).setErrorMessage(null);
        places(12, "Bund");
        // Scrolling to the top, waiting, then scrolling to the end again starts the end-of-list
        // load anew; 12 places plus two rows give 14.
        list.setSelection(0);
        idle(1100);
        list.setSelection(list.getCount() - 1);
        idle(100);
        assertEquals("the failed page is fetched again", 14, list.getCount());

        // An empty geocoder result makes the "Nowhere" search find nothing; the notice shows and
        // the list becomes INVISIBLE rather than GONE.
        places(0, "");
        search.setText("Nowhere");
        idle(400);
        assertEquals(View.VISIBLE, send.findViewById(R.id.notice_to_no_search_result).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
        send.findViewById(R.id.tv_send_location).performClick();
        // With the list hidden no place is selected, so sending only shows the toast again.
        assertEquals(app.getString(R.string.please_selecte_location), lastToast());

        places(10, "Near");
        // Clearing the keyword goes back to places near the fix, and the list shows again.
        search.setText("");
        idle(400);
        assertEquals(View.VISIBLE, list.getVisibility());
        send.findViewById(R.id.tv_send_location).performClick();
        // The picked place returns in the result intent under "locationinfo".
        LocationInfo picked = (LocationInfo) shadowOf(send).getResultIntent().getSerializableExtra("locationinfo");
        assertEquals("with no row picked the header address is sent", "HuangpuNanjing Road100", picked.getPoi());
        // The header address comes from the first place, "Near 0", at 121.47 + 0 × 0.001.
        assertEquals(121.47, picked.getLon(), 1e-9);
    }

    /** No network: the chat opens no picker; no fix: not_location, a keyword still lists places; no address there: not_search and no list. */
    @Test
    public void sendLocationWithoutNetworkFixOrAddress() throws Exception {
        signIn();
        ChatActivity chat = chat(OWNER);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Null active network info makes the chat treat the network as down; the saved info is
        // restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        popup(chat, R.id.tv_send_location);
        assertEquals(app.getString(R.string.network_unavailable), lastToast());
        // No started activity means the picker was never opened.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(network);

        // No fix has been set in this test, so the picker has no position to use.
        ChatSendLocationActivity send = (ChatSendLocationActivity) start(new Intent(app, ChatSendLocationActivity.class));
        // Thirty seconds of looper time let the locating attempt end with the not_location toast.
        idle(30000);
        assertEquals(app.getString(R.string.not_location), lastToast());
        places(2, "Bund");
        EditText search = (EditText) send.findViewById(R.id.search_location);
        // A keyword search works without a fix: 2 places give 4 rows.
        search.setText("Bund");
        idle(400);
        ListView list = (ListView) send.findViewById(R.id.list_send_destination);
        assertEquals(4, list.getCount());
        list.performItemClick(null, 0, 0); // the header, with no address known
        // Empty geocoder results, an empty keyword, then a fix and the position button: the lookup
        // finds no address, so not_search shows along with the notice and the hidden list.
        places(0, "");
        search.setText("");
        idle(400);
        fix(31.23, 121.47);
        send.findViewById(R.id.position_btn).performClick();
        idle(100);
        assertEquals(app.getString(R.string.not_search), lastToast());
        assertEquals(View.VISIBLE, send.findViewById(R.id.notice_to_no_search_result).getVisibility());
        assertEquals(View.INVISIBLE, send.findViewById(R.id.list_send_destination).getVisibility());
    }

    /** A closed map or share screen leaves no location request waiting for a fix. */
    @Test
    public void closedLocationScreensStopLocating() {
        signIn();
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // The intents MapActivity.launch and ShareLocationActivity.launch build.
        ActivityController<?> map = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class).putExtra("data", new LocationInfo())).setup();
        // setup runs through resume, by which time the map screen has asked for location updates.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        map.pause().stop().destroy();
        // Destroying the screen removes its listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        ActivityController<?> share = Robolectric.buildActivity(ShareLocationActivity.class, new Intent(app, ShareLocationActivity.class).putExtra("data", OWNER)).setup();
        share.pause().stop().destroy();
        // The listener list goes into the failure message, so a leftover request shows what stayed
        // registered.
        assertTrue(String.valueOf(locations.getLocationUpdateListeners()), locations.getLocationUpdateListeners().isEmpty());
    }

    /** Joining the owner's share from the bar; leaving the chat asks first; quitting while the owner shares keeps the bar. */
    @Test
    public void shareJoinsOwnersShareAndQuitKeepsOwnersBar() throws Exception {
        Worker worker = signIn();
        fix(31.21, 121.41);
        SendCommandService service = bindableService();
        ChatActivity chat = chat(OWNER);
        // The owner starts a share with createDate 1000 before the worker does anything.
        handIn(worker, shareCommand(OWNER, 31.25, 121.45, true));
        idle(10);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_notify_container).getVisibility());
        // Because the owner shares, the bar reads sharing_location, not worker_sharing_location.
        assertEquals(app.getString(R.string.sharing_location), text(chat, R.id.tv_sharing_location));

        // Tapping the bar joins the owner's share.
        chat.findViewById(R.id.layout_notify_container).performClick();
        ShareLocationActivity share = follow(ShareLocationActivity.class);
        waitFor("share command", () -> commands("action_common_share_location").size() == 1);
        // Joining reuses the owner's createDate 1000 instead of starting a new session.
        assertEquals(1000, commands("action_common_share_location").get(0).get("createDate").getAsLong());
        assertEquals("joining sends no share message", 0, EMClient.getInstance().chatManager().getConversation(OWNER).getAllMsgCount());

        // Pressing back during the share asks with sure_end_location; the negative button keeps
        // the chat open.
        chat.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sure_end_location), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(chat.isFinishing());

        share.findViewById(R.id.btn_quit_share_location).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The quit sends a stop as the second command.
        assertFalse(commands("action_common_share_location").get(1).get("isSharingLocation").getAsBoolean());
        // The bar stays because the owner still shares; the owner's own stop hides it below.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_notify_container).getVisibility());
        assertEquals("no end notice while the owner shares", 0, EMClient.getInstance().chatManager().getConversation(OWNER).getAllMsgCount());
        handIn(worker, shareCommand(OWNER, 0, 0, false));
        idle(10);
        assertEquals(View.GONE, chat.findViewById(R.id.layout_notify_container).getVisibility());
        service.onDestroy();
    }

    // ---- helpers ----

    private ChatActivity chat(String owner) throws Exception {
        // As MainActivity.onItemClick builds it; its history loads (after onCreate and on the first
        // resume) land before the test acts.
        ChatActivity chat = (ChatActivity) start(new Intent(app, ChatActivity.class).putExtra("data", owner).putExtra("data2", "Li Si"));
        settle();
        return chat;
    }

    /**
     * Opens the location popup from rl_location and clicks one of its items, looked up in the
     * latest popup window.
     */
    private void popup(ChatActivity chat, int item) {
        chat.findViewById(R.id.rl_location).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** Android creates the service on the chat's bind (BIND_AUTO_CREATE) and hands its binder back. */
    private SendCommandService bindableService() {
        // Creating it before the bind lets the test keep this instance, read its effects and
        // destroy it at the end.
        SendCommandService service = Robolectric.buildService(SendCommandService.class).create().get();
        // After this registration a bind to this component name gets this binder back.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SendCommandService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs main looper tasks that fall due within ms and advances its clock; this is how the tests
     * let delays and periodic tasks happen.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Replaces the last known GPS fix; stamping the current time keeps it recent. The Location is
     * returned for simulateLocation.
     */
    private Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", l);
        return l;
    }

    /**
     * Replaces the geocoder's results with n addresses: place i is "name i" at 31.23 + i × 0.001,
     * 121.47 + i × 0.001 with street number 100 + i, so place 1 of "Bund" is "Bund 1" at 31.231,
     * 121.471 on 101 Nanjing Road; n = 0 gives an empty list.
     */
    private void places(int n, String name) {
        List<Address> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Address a = new Address(Locale.US);
            a.setFeatureName(name + " " + i);
            a.setSubLocality("Huangpu");
            a.setThoroughfare("Nanjing Road");
            a.setSubThoroughfare(String.valueOf(100 + i));
            a.setLocality("Shanghai");
            a.setAddressLine(0, (100 + i) + " Nanjing Road");
            a.setLatitude(31.23 + i * 0.001);
            a.setLongitude(121.47 + i * 0.001);
            list.add(a);
        }
        shadowOf(SharedGeocoder.get(app)).setFromLocation(list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap map(View view) {
        Drawable d = ((ImageView) view.findViewById(R.id.iv_location_screen_shot)).getDrawable();
        // Null while the image view has no drawable or a drawable that is not a BitmapDrawable,
        // which the waits read as not yet loaded.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static List<Marker> markers(Activity activity, int mapId) {
        // The markers currently on screen in the map view with this id.
        return ((MapView) activity.findViewById(mapId)).getMap().getMapScreenMarkers();
    }

    /**
     * Matches on latitude alone, within 1e-9, which suffices because each party in these tests has
     * its own latitude.
     */
    private static boolean markerAt(Activity activity, double lat) {
        for (Marker m : markers(activity, R.id.map_View)) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-9) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for shown views of the type; a match is not searched further, and results
     * follow child order, so index 0 is the first row.
     */
    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) {
            found.add(root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void handIn(Worker worker, EMMessage message) {
        // Addresses the message to the signed-in worker and delivers it as if received.
        message.setTo(worker.getHxAccount());
        EMClient.getInstance().handIn(message);
    }

    /** A car owner's location message, encoded as MessageManager.sendLocationMessage does. */
    private static EMMessage location(String poi, String address, double lat, double lon) {
        // A null poi is stored as JSON null; the envelope's type is 4 and its content is the info
        // as a string.
        JsonObject info = new JsonObject();
        info.addProperty("poi", poi);
        info.addProperty("address", address);
        info.addProperty("lat", lat);
        info.addProperty("lon", lon);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("type", 4);
        envelope.addProperty("content", info.toString());
        EMMessage message = EMMessage.createTxtSendMessage(envelope.toString(), null);
        message.setFrom(OWNER);
        return message;
    }

    /** A car owner's share command, encoded as MessageManager.sendCommonShareLocationCommand does. */
    private static EMMessage shareCommand(String owner, double lat, double lon, boolean sharing) {
        CommonShareLocationCMD cmd = new CommonShareLocationCMD();
        cmd.setLat(lat);
        cmd.setLon(lon);
        // createDate is 1000 while sharing and 0 for a stop, so joining tests can check that 1000
        // is reused.
        cmd.setCreateDate(sharing ? 1000 : 0);
        cmd.setSharingLocation(sharing);
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        message.addBody(new EMCmdMessageBody("action_common_share_location"));
        message.setAttribute("cmd_content", cmd.toJson());
        message.setFrom(owner);
        return message;
    }

    /** The commands of this action the worker sent: their content plus "to". */
    private static List<JsonObject> commands(String action) {
        List<JsonObject> found = new ArrayList<>();
        for (EMMessage m : EMClient.getInstance().chatManager().getSentCommands()) {
            if (action.equals(((EMCmdMessageBody) m.getBody()).action())) {
                // A missing cmd_content parses as an empty object; "to" comes from the message so
                // the recipient can be checked.
                JsonObject content = JsonParser.parseString(m.getStringAttribute("cmd_content", "{}")).getAsJsonObject();
                content.addProperty("to", m.getTo());
                found.add(content);
            }
        }
        return found;
    }

    /** What this worker uploaded with this content type (the backend stand-in outlives a test). */
    private List<Map<String, String>> uploads(String contentType) {
        // Matches content type "ct" and sender "fha" against the current worker, because uploads
        // from earlier tests remain on the server.
        String me = UserManager.getInstance().getCurrentWorker().getHxAccount();
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> m : server.getUploadedMessages()) {
            if (m.get("ct").equals(contentType) && m.get("fha").equals(me)) {
                found.add(m);
            }
        }
        return found;
    }

    /**
     * Creates an order through the server endpoint, with now as its appointment time, and returns
     * its order number.
     */
    private String order(String type, long userId, Worker worker, String status) {
        return post("/orders/add?type=" + type + "&userId=" + userId + "&workerId=" + worker.getId() + "&status=" + status
                + "&appointmentTime=" + System.currentTimeMillis()).getAsJsonObject("orders").get("orderNo").getAsString();
    }
}
