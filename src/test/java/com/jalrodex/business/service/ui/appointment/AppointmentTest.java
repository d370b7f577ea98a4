/*
 * Drives the appointment screens end to end under Robolectric. A signed-in worker opens a chat and
 * picks a form from the chat's service popup, then fills spinners and text fields. The form's
 * result is fed back to the chat, which sends a card whose content carries the order number the
 * test server assigned. Each test checks both the orders the server stores for that worker and
 * what the card, list row or form shows. Local time is controlled by moving the default time zone,
 * and the main looper is driven by hand.
 */
package com.jalrodex.business.service.ui.appointment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.Request;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.TokenManager;
import com.jalrodex.business.service.models.Token;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.ui.SecondCarAppointmentActivity;
import com.jalrodex.business.service.ui.SettingActivity;
import com.jalrodex.business.service.ui.chat.ChatActivity;
import com.jalrodex.business.service.ui.main.MainActivity;
import com.jalrodex.business.service.views.message.SendAppointmentView;
import com.jalrodex.business.service.views.message.SendAssistantView;
import com.jalrodex.common.utils.GsonHelper;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J27–J31: appointment and SOS cards in the chat, acting on them, the history, the second-car form. */
public class AppointmentTest extends AppTest {
    /**
     * Read when each test instance is built, before any atHour call moves the JVM-wide default, so
     * restoreZone can put it back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** J27: chat's service popup → repair form (an emoji refused) → orders/add → type-2 card from the server's order. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text laid out at its real width
    @Test
    public void carRepairAppointmentCard() {
        // Kept so that orders(worker) can pick this worker's orders out of everything the server
        // holds.
        Worker worker = signIn('1');
        // At nine in the morning the half-day spinner still offers both halves, so index 1 below
        // is the afternoon; at 15:00 only the afternoon remains, as amPmAndDateLists shows.
        atHour(9);
        ChatActivity chat = openChat("u2001_svc", "Li Si");
        // The returned intent is the one the chat started the form with; deliver later pairs it
        // with the form's result.
        Intent intent = service(chat, R.id.tv_appointment);
        CarRepairAppointmentActivity form = (CarRepairAppointmentActivity) start(intent);
        // The owner's details arrive asynchronously, so the form is polled until the owner line is
        // shown before anything is typed.
        waitFor("owner", () -> texts(form).contains("Li Si (male)"));
        assertTrue(texts(form).containsAll(List.of("B12345", "Volkswagen Passat")));
        // The escaped pair is one emoji written as a surrogate pair, which the form must refuse
        // with the toast checked next.
        type(form, R.id.et_car_condition, "Brakes squeal \uD83D\uDE97");
        click(form, R.id.btn_send);
        assertEquals("The car condition contains characters that are not allowed", lastToast());
        // The refused send must not reach the server: no order exists yet for this worker.
        assertTrue(server.getOrders().stream().noneMatch(o -> o.get("workerid").getAsLong() == worker.getId()));
        choose(form, R.id.sp_year, -1);
        // Choosing the last year and then the last date in it gives the furthest day offered; its
        // text is kept to compare with the card.
        String date = choose(form, R.id.sp_date, -1);
        assertEquals("Afternoon", choose(form, R.id.sp_half_day, 1));
        // With native graphics the rows are laid out at their real width, so this fails if either
        // chosen row cuts its text short.
        assertEquals(date + "Afternoon", shown(form, R.id.sp_date) + shown(form, R.id.sp_half_day));
        type(form, R.id.et_car_condition, "Brakes squeal");
        click(form, R.id.btn_send);
        // Waits for the form to finish, then hands its result to the chat, which sends the card.
        deliver(chat, intent, form);
        JsonObject order = orders(worker).get(0);
        assertEquals("repair", order.get("type").getAsString());
        assertEquals("Brakes squeal", order.get("memo").getAsString());
        // 2001 is the number inside the chat id "u2001_svc" the form was opened from.
        assertEquals(2001, order.get("userid").getAsLong());
        JsonObject sent = lastSent("u2001_svc");
        assertEquals(2, sent.get("type").getAsInt());
        // The envelope's content is itself a JSON string, parsed again by content(), and must name
        // the same order number the server assigned.
        assertEquals(order.get("orderNo").getAsString(), content(sent).get("orderNo").getAsString());
        List<String> card = visibleTexts(find(chat, SendAppointmentView.class));
        // The card writes the chosen yyyy-MM-dd date as yyyy.MM.dd followed by PM for the
        // afternoon half.
        assertTrue(card.toString(), card.containsAll(List.of("Repair appointment", "Li Si (male)", "B12345",
                "Brakes squeal", date.replace('-', '.') + " PM", order.get("foursName").getAsString())));

        // A second request from the same chat must create a new order and a new newest card rather
        // than reuse the first.
        intent = service(chat, R.id.tv_appointment);
        CarRepairAppointmentActivity second = (CarRepairAppointmentActivity) start(intent);
        waitFor("owner", () -> texts(second).contains("Li Si (male)"));
        type(second, R.id.et_car_condition, "Oil change");
        click(second, R.id.btn_send);
        deliver(chat, intent, second);
        assertEquals(2, orders(worker).size());
        assertEquals(orders(worker).get(1).get("orderNo").getAsString(), content(lastSent("u2001_svc")).get("orderNo").getAsString());
        // find returns the last visible card, which must now show the second order's memo.
        assertTrue(visibleTexts(find(chat, SendAppointmentView.class)).contains("Oil change"));
    }

    /** J28: chat's service popup → SOS form → orders/add → type-7 card with the map picture URL, twice. */
    @Test
    public void sosAssistanceCard() throws Exception {
        Worker worker = signIn('2');
        ChatActivity chat = openChat("u2001_svc", "Li Si");
        AssistantActivity form = sosForm(chat);
        List<String> shown = texts(form);
        assertTrue(shown.toString(), shown.containsAll(List.of(worker.getName(), worker.getPhone(), worker.getCarNumber(),
                "Li Si (male)", "B12345", "Volkswagen Passat", "Flat tyre")));
        // The order matters: sendSos chooses reasons by index, so index 4 below is the last reason
        // in this list.
        assertEquals(List.of("Flat tyre", "Flat battery", "Engine will not start", "Accident", "Out of fuel"),
                items(form, R.id.sp_assistant_reason));
        // Two SOS orders from one chat: the first uses the form already opened, and the second a
        // fresh form with reason index 4.
        sendSos(chat, form, 0);
        sendSos(chat, sosForm(chat), 4);
        List<JsonObject> orders = orders(worker);
        assertEquals(2, orders.size());
        for (JsonObject o : orders) {
            assertEquals("sos", o.get("type").getAsString());
            // A new SOS order is stored as started; only finishing it from the card moves it to
            // complete, as actOnSosCard checks.
            assertEquals("start", o.get("status").getAsString());
            assertEquals(worker.getCarNumber(), o.get("workerCarNumber").getAsString());
        }
        assertEquals("Out of fuel", orders.get(1).get("memo").getAsString());
        JsonObject sent = lastSent("u2001_svc");
        assertEquals(7, sent.get("type").getAsInt());
        JsonObject card = content(sent);
        assertEquals(orders.get(1).get("orderNo").getAsString(), card.get("orderNo").getAsString());
        // Only the file name of the picture URL is fixed, with its dots escaped; the host part
        // matches anything.
        assertTrue(card.get("picUrl").getAsString(), card.get("picUrl").getAsString().matches("http://.*/map/map_121\\.4737_31\\.2304_z15_400x400\\.png"));
        List<String> view = visibleTexts(find(chat, SendAssistantView.class));
        assertTrue(view.toString(), view.containsAll(List.of("Li Si (male)", "13900000001", "Volkswagen", "B12345",
                "Out of fuel", worker.getName(), worker.getCarNumber(), "Finish assistance")));

        // The card rebound to a card with no picture yet, then back before that picture's URL arrives, keeps its map.
        SendAssistantView cardView = find(chat, SendAssistantView.class);
        ImageView map = cardView.findViewById(R.id.iv_map_screenshot);
        // The map loads asynchronously; its bitmap is captured once the first load has put a
        // GlideBitmapDrawable into the view.
        waitFor("map", () -> map.getDrawable() instanceof GlideBitmapDrawable);
        Bitmap own = ((GlideBitmapDrawable) map.getDrawable()).getBitmap();
        // Two copies of the card content are parsed: this one loses its picture URL and gets
        // another latitude, so it differs from the card already shown.
        AppointmentInfo late = GsonHelper.fromJson(card.toString(), AppointmentInfo.class);
        late.setPicUrl(null);
        late.setLat(30.3303);
        // Binding the changed card and then the original one back to back, with no idling between,
        // leaves the first binding's work pending while the second is applied.
        cardView.setMessageInfo(late);
        cardView.setMessageInfo(GsonHelper.fromJson(card.toString(), AppointmentInfo.class));
        settle();
        // The view's tag holds its Glide request; waiting until it stops running means any load
        // started by the rebinding has finished.
        waitFor("map load", () -> !((Request) map.getTag()).isRunning());
        // assertSame demands the very same Bitmap object, so the map shown first was kept and not
        // replaced by another load.
        assertSame(own, ((GlideBitmapDrawable) map.getDrawable()).getBitmap());
    }

    /** J29: on the second of two SOS cards: navigate (AutoNavi missing, then present), call, finish. */
    @Test
    public void actOnSosCard() throws Exception {
        Worker worker = signIn('6');
        ChatActivity chat = openChat("u2002_svc", "Wang Fang");
        // Reasons 1 and 3 give two cards; find returns the last visible one, so every action below
        // hits the second order.
        sendSos(chat, sosForm(chat), 1);
        sendSos(chat, sosForm(chat), 3);
        SendAssistantView card = find(chat, SendAssistantView.class);
        card.findViewById(R.id.iv_map_screenshot).performClick();
        // With no activity able to take the navigation intent, the click only shows this toast.
        assertEquals("Please install AutoNavi to navigate", lastToast());
        ComponentName navi = new ComponentName("com.autonavi.minimap", "com.autonavi.map.activity.NewMapActivity");
        // Registering the activity is not enough on its own: the filter below (VIEW, DEFAULT
        // category, androidamap scheme) is what lets the package manager resolve the navigation
        // intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navi);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("androidamap");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navi, filter);
        card.findViewById(R.id.iv_map_screenshot).performClick();
        Intent started = nextStarted();
        assertEquals("com.autonavi.minimap", started.getPackage());
        // The navigation URI names this app's own package as the source application.
        assertEquals("androidamap://navi?sourceApplication=" + app.getPackageName() + "&lat=31.2401&lon=121.4998&dev=0&style=2",
                started.getDataString());

        // The call icon asks for confirmation first; only the dialog's positive button starts
        // ACTION_CALL with the owner's number.
        card.findViewById(R.id.iv_call_icon).performClick();
        confirm();
        started = nextStarted();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals("tel:13900000002", started.getDataString());

        card.findViewById(R.id.btn_assistant_operation).performClick();
        confirm();
        Button button = (Button) card.findViewById(R.id.btn_assistant_operation);
        // The button changes asynchronously after the confirmed finish, hence the wait before
        // checking that it is disabled.
        waitFor("finished card", () -> button.getText().toString().equals("Finished"));
        assertFalse(button.isEnabled());
        List<JsonObject> orders = orders(worker);
        // Only the second order is completed and the first stays started, so the card acts on its
        // own order.
        assertEquals("start", orders.get(0).get("status").getAsString());
        assertEquals("complete", orders.get(1).get("status").getAsString());
        List<EMMessage> sent = EMClient.getInstance().chatManager().getSentCommands();
        // The newest sent command is the one the finish produced.
        EMMessage cmd = sent.get(sent.size() - 1);
        assertEquals("u2002_svc", cmd.getTo());
        assertEquals("action_appointment_share_location", ((EMCmdMessageBody) cmd.getBody()).action());
        // The command's payload is a JSON string in the cmd_content attribute.
        JsonObject command = JsonParser.parseString(cmd.getStringAttribute("cmd_content")).getAsJsonObject();
        assertTrue(command.get("isFinished").getAsBoolean());
        assertEquals(orders.get(1).get("orderNo").getAsString(), command.get("orderNumber").getAsString());
        // Drains every started activity left from the actions above, so the null check below sees
        // only what the next click starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        card.findViewById(R.id.iv_map_screenshot).performClick();
        assertNull("a finished order is not navigated to", shadowOf(app).getNextStartedActivity());
    }

    /** J30: Main → Settings → history: rows by type, call, finish an SOS order, pull to refresh. */
    @Test
    public void appointmentHistory() throws InterruptedException {
        Worker worker = signIn('2');
        // One day ahead in milliseconds, so every order falls on the date formatted below.
        long day = System.currentTimeMillis() + 86400000L;
        // Each query tail sets the fields for one order. The repair order has amorpm=1, shown as
        // PM, and is completed. The second-car order has a fractional distance and no amorpm,
        // shown as AM. The SOS order stays started.
        addOrder(worker, "repair", 2001, day, "&amorpm=1&memo=Oil%20leak&status=complete");
        addOrder(worker, "secondCar", 2002, day, "&km=12.7");
        addOrder(worker, "sos", 2003, day, "&memo=Accident&status=start");
        launch();
        // The history is reached through the real buttons of the main and settings screens rather
        // than started directly.
        click(follow(MainActivity.class), R.id.btn_setting);
        click(follow(SettingActivity.class), R.id.btn_message_list);
        AppointmentListActivity history = follow(AppointmentListActivity.class);
        ListView list = (ListView) history.findViewById(R.id.lv_appointment_list);
        // Three rows, one for each order added above; the idle that follows lets them lay out
        // before they are read.
        waitFor("history", () -> list.getAdapter().getCount() == 3);
        idle();
        String date = DateFormatUtils.format(day, "yyyy-MM-dd");
        List<String> repair = visibleTexts(row(list, 0));
        assertTrue(repair.containsAll(List.of("Repair appointment", orders(worker).get(0).get("orderNo").getAsString(),
                "Li Si (male)", date + " PM", "B12345", "Oil leak", "13900000001")));
        // The repair order has no distance, and its row must not show a zero distance either.
        assertFalse(repair.contains("0KM"));
        List<String> used = visibleTexts(row(list, 1));
        // The distance 12.7 appears as 12KM, so the row drops the fraction rather than rounding it
        // to 13.
        assertTrue(used.containsAll(List.of("Used-car appointment", "Wang … (female)", date + " AM", "12KM")));
        // This order has no memo, and its row must not show the None placeholder that a card shows
        // for a missing memo.
        assertFalse(used.contains("None"));
        assertTrue(visibleTexts(row(list, 2)).containsAll(List.of("Roadside assistance", "Zhao … (male)", "13900000003",
                "Accident", worker.getCarNumber(), "Finish assistance")));
        // The same row view is held across the actions below, so the wait checks that it updates
        // in place.
        View sos = row(list, 2);
        sos.findViewById(R.id.btn_call).performClick();
        confirm();
        assertEquals("tel:13900000003", nextStarted().getDataString());
        sos.findViewById(R.id.finish_assistant_btn).performClick();
        confirm();
        // The finish area hides once the order is completed; its visibility changes
        // asynchronously, hence the wait.
        waitFor("finished row", () -> sos.findViewById(R.id.finish_assistant_rlt).getVisibility() == View.GONE);
        assertEquals("complete", orders(worker).get(2).get("status").getAsString());

        // The fourth order exists only on the server until a refresh; row(list, 0) scrolls back to
        // the top so the pull gesture can start there.
        addOrder(worker, "repair", 2003, day, "&memo=Tyres");
        row(list, 0);
        PtrFrameLayout frame = (PtrFrameLayout) history.findViewById(R.id.material_style_ptr_frame);
        // t is the shared down time of every event. The finger then moves from y 10 to y 640 in
        // 30-pixel steps, 21 moves in all, with event times spread over 700 ms.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 640; y += 30) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 640, 0));
        // The refresh ends when four rows are loaded and the header is no longer refreshing; both
        // must hold together.
        waitFrames("reloaded history", () -> list.getAdapter().getCount() == 4 && !frame.isRefreshing());
        // After the reload the SOS row still hides its finish area, so its completed state comes
        // from the reloaded server data.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.finish_assistant_rlt).getVisibility());
        // The newly added repair order appears as the fourth row.
        assertTrue(visibleTexts(row(list, 3)).containsAll(List.of("Repair appointment", "Zhao … (male)", "Tyres")));
    }

    /** J31: the chooser opens both forms (one closed unsent); the second-car order goes back to its caller. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text laid out at its real width
    @Test
    public void secondCarAppointment() {
        Worker worker = signIn('5');
        atHour(9);
        // The same extras the chat passes to its forms: data holds the chat id and data2 the
        // display name.
        Intent chatExtras = new Intent(app, AppointmentActivity.class).putExtra("data", "u2002_svc").putExtra("data2", "Wang Fang");
        AppointmentActivity chooser = (AppointmentActivity) start(chatExtras);
        click(chooser, R.id.btn_car_repair);
        // The chooser starts the repair form for a result; the test reads that intent instead of
        // running the form.
        ShadowActivity.IntentForResult repair = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(CarRepairAppointmentActivity.class.getName(), repair.intent.getComponent().getClassName());
        assertEquals("u2002_svc", repair.intent.getStringExtra("data"));
        // Cancelling the form makes the chooser finish with RESULT_CANCELED as well, so its caller
        // gets no order.
        shadowOf(chooser).receiveResult(repair.intent, Activity.RESULT_CANCELED, null);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        // A new chooser is needed because the first one has finished.
        chooser = (AppointmentActivity) start(chatExtras);
        click(chooser, R.id.btn_buy_car_appointment);
        ShadowActivity.IntentForResult buy = shadowOf(chooser).getNextStartedActivityForResult();
        // Started from the chooser's own intent, so the form gets the same extras.
        SecondCarAppointmentActivity form = (SecondCarAppointmentActivity) start(buy.intent);
        waitFor("owner", () -> texts(form).contains("Wang Fang"));
        // Here the owner's name and gender are separate texts, unlike the single line of the
        // repair form.
        assertTrue(texts(form).containsAll(List.of("(female)", "Toyota Corolla", "C67890")));
        choose(form, R.id.sp_year, -1);
        String date = choose(form, R.id.sp_date, -1);
        assertEquals("Afternoon", choose(form, R.id.sp_half_day, 1));
        assertEquals(date + "Afternoon", shown(form, R.id.sp_date) + shown(form, R.id.sp_half_day));
        click(form, R.id.tv_appointment_send); // no distance yet
        // Sending with an empty distance only shows this toast; the next send carries 86000.
        assertEquals(app.getString(R.string.toast_input_drive_km), lastToast());
        type(form, R.id.et_drive_km, "86000");
        click(form, R.id.tv_appointment_send);
        Intent result = resultOf(form);
        JsonObject order = orders(worker).get(0);
        assertEquals("secondCar", order.get("type").getAsString());
        // The typed 86000 reaches the server as the number 86000.0, compared with zero tolerance.
        assertEquals(86000.0, order.get("km").getAsDouble(), 0);
        // The afternoon, chosen at index 1, is stored as amorpm 1.
        assertEquals(1, order.get("amorpm").getAsInt());
        assertEquals(2002, order.get("userid").getAsLong());
        // Feeding the form's result back makes the chooser finish with RESULT_OK and hand on an
        // AppointmentInfo under the result extra.
        shadowOf(chooser).receiveResult(buy.intent, Activity.RESULT_OK, result);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The AppointmentInfo comes back out of the chooser's result intent as a Serializable
        // extra.
        AppointmentInfo handed = (AppointmentInfo) shadowOf(chooser).getResultIntent().getSerializableExtra("result");
        assertEquals(order.get("orderNo").getAsString(), handed.getOrderNo());
        assertTrue(handed.isSecondCarAppointment());
    }


    /** Date lists cover 30 days from today; after noon today offers only the afternoon, sent as PM. */
    @Test
    public void amPmAndDateLists() {
        Worker worker = signIn('1');
        // At 15:00 the morning is over, so today's half-day list offers only the afternoon.
        atHour(15);
        // Started directly with only the data extra, without the display name the chooser passes.
        SecondCarAppointmentActivity used = (SecondCarAppointmentActivity) start(
                new Intent(app, SecondCarAppointmentActivity.class).putExtra("data", "u2001_svc"));
        waitFor("owner", () -> texts(used).contains("Li Si"));
        assertEquals(List.of("Afternoon"), items(used, R.id.sp_half_day));
        // A zero distance is accepted, unlike the empty field refused in secondCarAppointment.
        type(used, R.id.et_drive_km, "0");
        click(used, R.id.tv_appointment_send);
        resultOf(used);
        assertEquals(1, orders(worker).get(0).get("amorpm").getAsInt());

        ChatActivity chat = openChat("u2002_svc", "Wang Fang");
        Intent intent = service(chat, R.id.tv_appointment);
        CarRepairAppointmentActivity form = (CarRepairAppointmentActivity) start(intent);
        waitFor("owner", () -> texts(form).contains("Wang … (female)"));
        List<String> dates = new ArrayList<>();
        List<String> years = items(form, R.id.sp_year);
        // Years are walked from last to first and each year's dates are put in front, so the
        // joined list is in calendar order even when the 30 days cross into a new year.
        for (int i = years.size() - 1; i >= 0; i--) {
            choose(form, R.id.sp_year, i);
            List<String> inYear = items(form, R.id.sp_date);
            String year = years.get(i);
            // Every date in the list must begin with the year chosen in the year spinner.
            assertTrue(inYear.stream().allMatch(d -> d.startsWith(year)));
            dates.addAll(0, inYear);
        }
        List<String> expected = new ArrayList<>();
        // Today plus the next 29 days, each a multiple of 86400000 ms ahead. The formatting uses
        // the default time zone that atHour moved, so these are local dates.
        for (int i = 0; i < 30; i++) {
            expected.add(DateFormatUtils.format(System.currentTimeMillis() + i * 86400000L, "yyyy-MM-dd"));
        }
        assertEquals(expected, dates);
        // With the first year left chosen after the loop, the half-day list again offers only the
        // afternoon, and the card below shows today's date as expected.get(0).
        assertEquals(List.of("Afternoon"), items(form, R.id.sp_half_day));
        click(form, R.id.btn_send);
        deliver(chat, intent, form);
        assertEquals(1, orders(worker).get(1).get("amorpm").getAsInt());
        List<String> card = visibleTexts(find(chat, SendAppointmentView.class));
        // A repair order with no memo shows None on its card.
        assertTrue(card.toString(), card.containsAll(List.of("Wang … (female)", "C67890", "None",
                expected.get(0).replace('-', '.') + " PM")));
    }


    /** An SOS card shows its order's state from the server's open orders when the chat is loaded again. */
    @Test
    public void appointmentStatusOnReload() throws Exception {
        Worker worker = signIn('2');
        ChatActivity chat = openChat("u2003_svc", "Zhao Lei");
        sendSos(chat, sosForm(chat), 2);
        sendSos(chat, sosForm(chat), 3);
        // Completes the first order directly on the server, outside the chat; the second stays
        // started.
        post("/orders/updateStatus?orderId=" + orders(worker).get(0).get("id").getAsLong() + "&status=complete");
        // A fresh chat for the same owner must read each card's state from the server, since the
        // old card views are not reused.
        ChatActivity again = openChat("u2003_svc", "Zhao Lei");
        ListView list = (ListView) again.findViewById(R.id.lv_message_list);
        // Two rows, one for each SOS card sent above.
        waitFor("chat history", () -> list.getAdapter().getCount() == 2);
        settle(); // the history's second load (on the first resume) and its scroll to the last row land first
        // The first row's order was completed on the server, so its button reads Finished and is
        // disabled; the second row's stays active.
        Button done = (Button) row(list, 0).findViewById(R.id.btn_assistant_operation);
        assertEquals("Finished", done.getText().toString());
        assertFalse(done.isEnabled());
        Button open = (Button) row(list, 1).findViewById(R.id.btn_assistant_operation);
        assertEquals("Finish assistance", open.getText().toString());
        assertTrue(open.isEnabled());
        assertTrue(visibleTexts(row(list, 1)).contains("Accident"));
    }

    /**
     * A token the server no longer honours: the history and the submit fail with their toasts and
     * the form stays open; the app renews its token, and the next send goes through.
     */
    @Test
    public void rejectedRequests() {
        Worker worker = signIn('5');
        // A token the server does not accept replaces the signed-in one before the history opens.
        Token stale = GsonHelper.fromJson("{\"token\":\"0badc0de\",\"expires\":7200}", Token.class);
        TokenManager.getInstance().setToken(stale);
        AppointmentListActivity history = (AppointmentListActivity) start(new Intent(app, AppointmentListActivity.class));
        // The failure arrives asynchronously, so the newest toast is polled; the list must stay
        // empty.
        waitFor("history toast", () -> "Could not load appointments".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) history.findViewById(R.id.lv_appointment_list)).getAdapter().getCount());

        // Compared by identity: any new Token object set by the app counts as renewed.
        waitFor("renewed token", () -> TokenManager.getInstance().getToken() != stale);
        CarRepairAppointmentActivity form = (CarRepairAppointmentActivity) start(
                new Intent(app, CarRepairAppointmentActivity.class).putExtra("data", "u2001_svc"));
        waitFor("owner", () -> texts(form).contains("Li Si (male)"));
        // The stale token is set again just before sending, so the submit itself is rejected.
        TokenManager.getInstance().setToken(stale);
        click(form, R.id.btn_send);
        waitFor("submit toast", () -> "Could not submit the appointment".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected submit keeps the form open and stores no order.
        assertFalse(form.isFinishing());
        assertTrue(orders(worker).isEmpty());
        waitFor("renewed token", () -> TokenManager.getInstance().getToken() != stale);
        // With the token renewed again, the same form's next send finishes it and creates exactly
        // one order.
        click(form, R.id.btn_send);
        resultOf(form);
        assertEquals(1, orders(worker).size());
    }

    // ---------------------------------------------------------------- helpers

    private AssistantActivity sosForm(ChatActivity chat) {
        // The cast fails unless this popup entry starts an AssistantActivity.
        AssistantActivity form = (AssistantActivity) start(service(chat, R.id.tv_car_repair_appointment));
        // A non-empty owner name marks the owner data as loaded.
        waitFor("owner", () -> ((TextView) form.findViewById(R.id.tv_user_name)).length() > 0);
        return form;
    }

    /**
     * Chooses the reason, sends, and hands the form's result to the chat. It then waits until the
     * owner's conversation holds more messages than before, so the new card exists before
     * returning.
     */
    private void sendSos(ChatActivity chat, AssistantActivity form, int reason) {
        choose(form, R.id.sp_assistant_reason, reason);
        click(form, R.id.btn_send);
        String owner = form.getIntent().getStringExtra("data");
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(owner);
        // A conversation that does not exist yet counts as holding zero messages.
        int sent = conversation == null ? 0 : conversation.getAllMsgCount();
        deliver(chat, form.getIntent(), form);
        waitFor("SOS card", () -> EMClient.getInstance().chatManager().getConversation(owner).getAllMsgCount() > sent);
        idle();
    }

    /**
     * Runs the main looper frame by frame until the condition holds, then for one more second: the
     * pull-to-refresh header moves by posting itself again until its scroller, which follows the
     * clock, is done (an idle() meanwhile would never end).
     */
    private static void waitFrames(String what, BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A wall-clock limit of 15 seconds fails the test if the condition never holds.
        long end = System.currentTimeMillis() + 15000;
        // after counts frames in which the condition held; 60 frames of 16 ms give about one
        // second of simulated time.
        for (int after = 0; after < 60; ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Simulated time moves 16 ms per frame, so clock-driven scrolling advances as it would
            // on screen.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 50 tasks run per frame, so a task that keeps reposting itself cannot hold
            // the loop in one frame.
            for (int i = 0; i < 50 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            if (done.getAsBoolean()) {
                after++;
            } else {
                // A short real sleep between unmet frames lets other threads run.
                Thread.sleep(5);
            }
        }
    }

    /** Scrolls a list to a row and returns the row's view. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        // getChildAt takes an index among the rows on screen, so the position is offset by the
        // first visible one; for example, position 3 with row 1 first visible is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void addOrder(Worker worker, String type, long owner, long time, String more) {
        // The query is built as a raw string: more must start with & and already be URL-encoded,
        // as the %20 in the callers shows.
        post("/orders/add?type=" + type + "&userId=" + owner + "&workerId=" + worker.getId() + "&appointmentTime=" + time + more);
    }

    /** The local hour is set through the default time zone (the app's calendars follow it). */
    private static void atHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, e.g. 15 at 10:00 UTC gives
        // GMT+05:00 and 6 at 9:00 UTC gives GMT-03:00. Minutes are left as in UTC.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:00", offset < 0 ? "-" : "+", Math.abs(offset))));
    }

    private Worker signIn(char lastDigit) {
        // Keeps the first ten characters of a fresh phone number and appends the digit, so each
        // test's worker differs in the last character.
        return signIn(newPhone().substring(0, 10) + lastDigit);
    }

    /** The chat with an owner, started with the extras MainActivity gives it. */
    private ChatActivity openChat(String owner, String name) {
        ChatActivity chat = (ChatActivity) start(new Intent(app, ChatActivity.class).putExtra("data", owner).putExtra("data2", name));
        // The idle lets the chat load before the caller acts on it.
        idle();
        return chat;
    }

    /** The chat's service button, then an entry of its popup; the intent the chat started for a result. */
    private Intent service(ChatActivity chat, int entry) {
        // The service button opens a popup window, and the entry is found in the newest popup the
        // shadow app recorded.
        click(chat, R.id.ll_appointment);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        // The newest activity the chat started for a result is the form this entry opened.
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    private static void idle() {
        // Runs the main looper's tasks due within one simulated second; most helpers call this
        // after acting so views settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the text directly, with no key events and no idling.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Selects a spinner item (-1: the last) and returns its text. */
    private static String choose(Activity a, int id, int position) {
        Spinner spinner = (Spinner) a.findViewById(id);
        // Any negative position picks the last item. The idle lets listeners refresh spinners that
        // depend on this one, as the date list does after a year is chosen.
        spinner.setSelection(position < 0 ? spinner.getCount() - 1 : position);
        idle();
        return spinner.getSelectedItem().toString();
    }

    /** The chosen item's text as far as the spinner's row shows it (the lines it lays out, up to its maxLines). */
    private static String shown(Activity a, int id) {
        TextView chosen = (TextView) ((Spinner) a.findViewById(id)).getSelectedView();
        Layout layout = chosen.getLayout();
        // A maxLines of zero or less counts as no limit. For example, maxLines 1 on a two-line
        // layout returns only the characters of the first line.
        int lines = chosen.getMaxLines() > 0 ? Math.min(chosen.getMaxLines(), layout.getLineCount()) : layout.getLineCount();
        return chosen.getText().subSequence(0, layout.getLineEnd(lines - 1)).toString();
    }

    private static List<String> items(Activity a, int id) {
        Spinner spinner = (Spinner) a.findViewById(id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** The form's result handed back to the chat that started it. */
    private static void deliver(Activity chat, Intent intent, Activity form) {
        // The chat always receives RESULT_OK with the form's result intent, read only once the
        // form is finishing.
        shadowOf(chat).receiveResult(intent, Activity.RESULT_OK, resultOf(form));
        idle();
    }

    private static Intent resultOf(Activity a) {
        // Polls until the activity is finishing, which is when its result intent has been set.
        waitFor("finish of " + a.getClass().getSimpleName(), a::isFinishing);
        return shadowOf(a).getResultIntent();
    }

    private static List<String> texts(Activity a) {
        // Starts from the decor view, so every view in the window is searched.
        return visibleTexts(a.getWindow().getDecorView());
    }

    /** The last visible view of a class on the screen. */
    private static <T extends View> T find(Activity a, Class<T> cls) {
        List<T> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), cls, found);
        assertFalse("no " + cls.getSimpleName() + " shown", found.isEmpty());
        // Views are collected depth first in child order, so the last one found is the newest card
        // in the chat.
        return found.get(found.size() - 1);
    }

    private static <T extends View> void collect(View v, Class<T> cls, List<T> found) {
        // Both INVISIBLE and GONE stop the walk, so nothing under a hidden parent is collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (cls.isInstance(v)) {
            found.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, found);
            }
        }
    }

    private List<JsonObject> orders(Worker worker) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : server.getOrders()) {
            // The server's order field is the lower-case workerid.
            if (o.get("workerid").getAsLong() == worker.getId()) {
                list.add(o);
            }
        }
        return list;
    }

    /** The envelope {"type","content"} of the last message the worker sent to an owner. */
    private static JsonObject lastSent(String owner) {
        // Requires an existing conversation whose last message is a text message holding the JSON
        // envelope.
        EMMessage m = EMClient.getInstance().chatManager().getConversation(owner).getLastMessage();
        return JsonParser.parseString(((EMTextMessageBody) m.getBody()).getMessage()).getAsJsonObject();
    }

    private static JsonObject content(JsonObject envelope) {
        // The content field holds JSON as a string, so it is parsed a second time.
        return JsonParser.parseString(envelope.get("content").getAsString()).getAsJsonObject();
    }

    /** Confirms the dialog the last click opened. */
    private static void confirm() {
        // Idles first so the dialog the click posted is showing; the check fails unless the newest
        // dialog is a visible support AlertDialog.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle after the click lets the confirmed action run before the caller checks its
        // effect.
        idle();
    }
}
