/*
 * Exercises the chat screen and MessageManager's message rules under Robolectric. Incoming
 * messages are built the way the owner's app writes them: env wraps a JSON envelope of type and
 * content and sets service_type, and media wraps a small written file in a voice or image body. in
 * hands each message to the IM client and waits briefly so the next one gets a later time. The
 * static helpers depend on the static me, which each test sets from the signed-in worker before
 * building messages. openChat builds a ChatActivity and waits for both of its history loads, and
 * list, view, row and shown read the rows its adapter produces. The rule tests call MessageManager
 * and MessageListAdapter directly to check envelope types, invalid messages and commands,
 * categories, summaries and date lines.
 */
package com.jalrodex.business.service.ui.chat;

import android.content.*;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.*;
import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants.Actions;
import com.jalrodex.business.service.managers.DbManager;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.models.ChatAnim;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.models.message.MessageItem;
import com.jalrodex.business.service.models.message.messageInfo.*;
import com.jalrodex.business.service.ui.UserInfoActivity;
import com.jalrodex.business.service.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stubs.backend.BackendServer;

import static java.util.Arrays.asList;
import static java.util.concurrent.locks.LockSupport.parkNanos;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J18–J22: the chat screen; then the rules under it (envelopes, invalid messages, categories, summaries, date lines). */
public class ChatTest extends AppTest {
    /**
     * The car owners' IM accounts used across the tests.
     */
    public static final String U1 = "u2001_svc", U2 = "u2002_svc", U3 = "u2003_svc";
    /** The signed-in worker's IM account: car owners write to it. */
    public static String me;
    /**
     * Every MediaPlayer the app creates, in creation order; tests take the last one as the player
     * now in use.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The host: the device clock reads the wall clock (which stamps IM messages); media files play for 2 s. */
    @Before
    public void host() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Every data source reports 2000 ms, so idling 2100 ms in playVoiceMessage plays a voice
        // message to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    // ---- helpers, shared with ConversationListTest ----

    public static String json(Object... kv) {
        // kv alternates keys and values. Numbers stay JSON numbers, and anything else becomes a
        // string through String.valueOf, so true becomes "true" and null becomes "null". For
        // example, json("type", 1, "content", "x") gives {"type":1,"content":"x"}. An odd number
        // of arguments throws on the missing value.
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return o.toString();
    }

    /** A message as the owner's app writes it: the envelope {"type","content"} and the service type. */
    public static EMMessage env(String owner, int type, String content) {
        // content is itself a JSON string, so the envelope nests it as escaped text. The message
        // is created addressed to me and then given the owner as sender.
        EMMessage m = EMMessage.createTxtSendMessage(json("type", type, "content", content), me);
        m.setFrom(owner);
        // Read back as the item's service type, 2; a plain message without this attribute reads 0.
        m.setAttribute("service_type", 2);
        return m;
    }

    /** The IM service delivers the owner's message (the next one gets a later time). */
    public static EMMessage in(EMMessage m) {
        EMClient.getInstance().handIn(m);
        parkNanos(2000000);
        return m;
    }

    public static EMMessage text(String owner, String text) {
        return in(env(owner, 1, json("text", text)));
    }

    /** A notice (type 9, category 0); to == null: for every worker. */
    public static EMMessage notice(String owner, String text, String to) {
        // notifyTo is added only when a target is given, and category 0 marks the notice as
        // communal.
        EMMessage m = env(owner, 9, to == null ? json("notifyContent", text) : json("notifyContent", text, "notifyTo", to));
        m.setAttribute("message_category", 0);
        return in(m);
    }

    /** A voice message (with its text) or, voice == null, a picture from the owner, its file written first. */
    EMMessage media(String owner, String name, String voice) throws IOException {
        File f = new File(app.getCacheDir(), name);
        // The file begins with "RIFF" followed by its name, so it exists with content. The voice
        // body's length of 3 is what the row shows through format_voice_length.
        Files.write(f.toPath(), ("RIFF" + name).getBytes());
        EMMessage m = EMMessage.createSendMessage(voice == null ? EMMessage.Type.IMAGE : EMMessage.Type.VOICE);
        m.addBody(voice == null ? new EMImageMessageBody(f) : new EMVoiceMessageBody(f, 3));
        m.setTo(me);
        m.setFrom(owner);
        if (voice != null) m.setAttribute("voice_content", voice);
        return in(m);
    }

    static String path(EMMessage m) {
        return ((EMFileMessageBody) m.getBody()).getLocalUrl();
    }

    /** The message the backend got from this worker's app with this content. */
    public static Map<String, String> uploaded(BackendServer server, String content) {
        // A match needs the same content and me as either sender (fha) or receiver (tha). The wait
        // repeats until the app's upload arrives, then the first match is returned.
        Supplier<Map<String, String>> find = () -> server.getUploadedMessages().stream().filter(m -> content.equals(m.get("c"))
                && (me.equals(m.get("fha")) || me.equals(m.get("tha")))).findFirst().orElse(null);
        waitFor("upload of " + content, () -> find.get() != null);
        return find.get();
    }

    /** The user scrolls to the top and pulls the list down; time passes until done holds and the header is back. */
    public static void pull(View frame, BooleanSupplier done) {
        PtrFrameLayout ptr = (PtrFrameLayout) frame;
        ListView lv = (ListView) ptr.getContentView();
        lv.setSelection(0);
        // The gesture begins only once the first row sits flush at the list's top.
        flow("top of the list", () -> lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() == 0);
        long t = SystemClock.uptimeMillis();
        // y runs 20, 60, …, 580 in steps of 40: DOWN at 20, MOVE from 60 to 540 and UP at 580, a
        // 560-pixel drag. All events share the time t.
        for (int y = 20; y <= 600; y += 40) {
            int action = y == 20 ? MotionEvent.ACTION_DOWN : y < 580 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
        }
        // the app's worker thread has handled the load the release started before time moves on
        try {
            drainWorker();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        flow("pull to refresh", () -> done.getAsBoolean() && !ptr.isRefreshing() && lv.getTop() == 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));  // the header's animation runs out
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waitFor with the device clock moving: the header's scroll animation reposts itself until its time is up. */
    public static void flow(String what, BooleanSupplier done) {
        // Each round moves the device clock 20 ms, runs at most 100 ready tasks and parks 5 ms so
        // background threads progress. It fails once 60 s of wall time pass without done holding.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            // The cap of 100 stops a task that keeps reposting itself from holding the round
            // forever.
            for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
            parkNanos(5000000);
        }
    }

    /** The chat opened as the app opens it, once its history has loaded. */
    ChatActivity openChat(Intent intent, int history) {
        // The activity is only created at first, so the observer is registered before either load
        // reaches the adapter.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).create();
        ListView lv = list(c.get());
        int[] loads = {0};
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Only changes that leave the adapter empty are counted, one for each load that
                // clears the list: two loads give 2.
                loads[0] += lv.getAdapter().getCount() == 0 ? 1 : 0;
            }
        });
        c.start().postCreate(null).resume().visible();
        // Two loads, each clearing the list first: PackActivity's fetchData after onCreate and
        // ChatActivity's own on the first resume. A pull before the second lands would be undone.
        waitFor("history", () -> loads[0] == 2 && lv.getCount() == history);
        return c.get();
    }

    ChatActivity openChat(String owner, String name, int history) {
        // as MainActivity.onItemClick builds it
        return openChat(new Intent(app, ChatActivity.class).putExtra("data", owner).putExtra("data2", name), history);
    }

    static ListView list(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.lv_message_list);
    }

    static View view(ListView lv, int i) {
        // Builds a fresh row with no view to recycle, so rows off the screen can be read as well.
        return lv.getAdapter().getView(i, null, lv);
    }

    static List<String> row(ListView lv, int i) {
        return visibleTexts(view(lv, i));
    }

    /** The view and its parents up to the row are visible. */
    static boolean shown(View row, int id) {
        // Walks from the view up to, but not including, the row; any hidden view on that path
        // makes the result false.
        for (View v = row.findViewById(id); v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    public static String hhmm(long t) {
        // 24-hour time in the default time zone, the form the date lines use for the time of day.
        return new SimpleDateFormat("HH:mm").format(new Date(t));
    }

    static EMMessage last(String owner) {
        return EMClient.getInstance().chatManager().getConversation(owner).getLastMessage();
    }

    /** The app's lookup of the owner is answered (a reply after the test would find no worker signed in). */
    public void lookedUp(String owner) {
        waitFor("lookup of " + owner, () -> DbManager.getInstance(app).queryUserByHxAccount(owner) != null);
    }

    static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // x is fixed at 10 and both event times are now. The idle runs what the touch handler
        // posted.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void chatHistory() {
        // Four typed messages from the owner, then the worker's reply, then 20 texts m6 to m25: 25
        // messages. The chat opens with the newest 20, m6 to m25, and the pull brings the other
        // five.
        me = signIn().getHxAccount();
        in(env(U1, 4, json("address", "8 Bund Rd", "poi", "Bund", "lat", 31.2, "lon", 121.4)));
        // callState 1 with callTime 65 is shown as 01:05 through format_call_time.
        in(env(U1, 6, json("callState", 1, "callTime", 65)));
        in(env(U1, 10, json("userName", "Li Si", "userPhone", "13900000001")));
        in(env(U1, 5, json("initiatorName", "Li Si", "userHxAccount", U1, "workerHxAccount", me)));
        MessageManager.getInstance().sendTextMessage("Received", U1, null);
        long m6 = text(U1, "m6").getMsgTime();
        for (int i = 7; i <= 25; i++) text(U1, "m" + i);
        MainActivity main = (MainActivity) start(new Intent(app, MainActivity.class));
        ListView rows = (ListView) main.findViewById(R.id.lv_message_list);
        waitFor("owner's name", () -> visibleTexts(rows).contains("Li Si"));
        // Clicking the first conversation makes the main screen start the chat for a result, and
        // that same intent opens the chat here.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ChatActivity chat = openChat(shadowOf(main).getNextStartedActivityForResult().intent, 20);
        TextView title = (TextView) chat.findViewById(R.id.tv_mid_title);
        assertEquals("Li Si", title.getText().toString());
        ListView lv = list(chat);
        // the date line: on the first row, then only after a gap of more than five minutes
        assertEquals(asList(hhmm(m6), "m6"), row(lv, 0));
        // m7 comes 2 ms after m6, so it has no date line.
        assertEquals(asList("m7"), row(lv, 1));

        View frame = chat.findViewById(R.id.material_style_ptr_frame);
        // the older page reaches the list with its notice (an untold change throws at the list's next layout)
        boolean[] untold = {false};
        pull(frame, () -> {
            // untold turns true if the adapter's count ever differs from the count the list knows,
            // which means data changed without a notice to the list.
            untold[0] |= lv.getAdapter().getCount() != lv.getCount();
            return lv.getCount() == 25;
        });
        assertFalse(untold[0]);
        assertTrue(row(lv, 0).containsAll(asList("Bund", "8 Bund Rd")));
        assertEquals(asList(app.getString(R.string.format_call_time, "01:05")), row(lv, 1));
        assertEquals(asList("Li Si", "13900000001"), row(lv, 2));
        assertEquals(asList(app.getString(R.string.format_sharing_location, "Li Si")), row(lv, 3));
        View sent = view(lv, 4);
        assertTrue(shown(sent, R.id.send_layout) && !shown(sent, R.id.receive_layout));
        assertEquals(asList("Received"), visibleTexts(sent));
        assertEquals(asList("m6"), row(lv, 5));
        // A second pull finds nothing older: the no_more_message toast appears and the count stays
        // at 25.
        pull(frame, () -> app.getString(R.string.no_more_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(25, lv.getCount());

        // Tapping the title opens the user screen with the owner's account in "data".
        title.performClick();
        Intent user = shadowOf(chat).getNextStartedActivity();
        assertEquals(asList(UserInfoActivity.class.getName(), U1), asList(user.getComponent().getClassName(), user.getStringExtra("data")));
        lookedUp(U1);
    }

    @Test
    public void liveIncomingMessages() throws IOException {
        me = signIn().getHxAccount();
        text(U2, "Hello?");
        // The chat opens with the one earlier text.
        ChatActivity chat = openChat(U2, "Wang Fang", 1);
        ListView lv = list(chat);
        text(U2, "At the gate");
        in(env(U2, 4, json("address", "12 Nanjing Rd", "lat", 31.23, "lon", 121.47)));
        in(env(U2, 5, json("initiatorName", "Wang Fang", "userHxAccount", U2, "workerHxAccount", me)));
        // callState 2 is shown as call_cancel.
        in(env(U2, 6, json("callState", 2)));
        in(env(U2, 10, json("userName", "Wang Fang", "userPhone", "13900000002")));
        media(U2, "car.png", null);
        notice(U2, "Shop closes at 6", null);
        // This message comes from another owner and must stay out of the list. The count of 9 is
        // the earlier text plus the eight messages from this owner.
        text(U3, "Not in this chat");
        EMMessage voice = media(U2, "v.wav", "Come quick");
        waitFor("live messages", () -> lv.getCount() == 9);

        assertEquals(asList("At the gate"), row(lv, 1));
        assertTrue(row(lv, 2).containsAll(asList(app.getString(R.string.location_title), "12 Nanjing Rd")));
        assertEquals(asList(app.getString(R.string.format_sharing_location, "Wang Fang")), row(lv, 3));
        assertEquals(asList(app.getString(R.string.call_cancel)), row(lv, 4));
        assertEquals(asList("Wang Fang", "13900000002"), row(lv, 5));
        assertTrue(shown(view(lv, 6), R.id.iv_picture));
        View notify = view(lv, 7);
        assertTrue(shown(notify, R.id.communal_layout));
        assertEquals(asList("Shop closes at 6"), visibleTexts(notify));
        assertEquals(asList(app.getString(R.string.format_voice_length, "3"), "Come quick"), row(lv, 8));
        // the voice plays by itself
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(path(voice)), shadowOf(player).getDataSource());
        assertEquals(8, ChatAnim.getInstance().position);
        assertTrue(voice.isListened() && voice.isAcked());
        lookedUp(U2);
    }

    @Test
    public void quickReply() {
        Worker worker = signIn();
        me = worker.getHxAccount();
        text(U1, "Are you coming?");
        ChatActivity chat = openChat(U1, "Li Si", 1);
        String[] phrases = app.getResources().getStringArray(R.array.quick_reply);
        // Phrases 1 and then 3 are chosen. Each choice closes the popup and sends the phrase, so
        // the list ends with the incoming text and two sent rows, the last one phrases[3].
        for (int i : new int[]{1, 3}) {
            chat.findViewById(R.id.ll_quick_answer).performClick();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            ViewGroup items = (ViewGroup) popup.getContentView().findViewById(R.id.ll_content);
            assertEquals(phrases.length, items.getChildCount());
            items.getChildAt(i).findViewById(R.id.tv_message).performClick();
            assertFalse(popup.isShowing());
        }
        ListView lv = list(chat);
        assertEquals(3, lv.getCount());
        View sent = view(lv, 2);
        assertTrue(shown(sent, R.id.send_layout));
        assertEquals(asList(phrases[3]), visibleTexts(sent));
        EMMessage m = last(U1);
        JsonObject body = JsonParser.parseString(((EMTextMessageBody) m.getBody()).getMessage()).getAsJsonObject();
        // The IM message comes from me and carries a type-1 envelope whose content is the phrase
        // wrapped as {"text": …}.
        assertEquals(asList(me, 1, json("text", phrases[3])),
                asList(m.getFrom(), body.get("type").getAsInt(), body.get("content").getAsString()));
        Map<String, String> up = uploaded(server, phrases[3]);
        // The backend record also carries the sender's and receiver's names.
        assertEquals(asList(me, worker.getName(), U1, "Li Si", "1", "1"),
                asList(up.get("fha"), up.get("fn"), up.get("tha"), up.get("tn"), up.get("mf"), up.get("ct")));
        // The first phrase was uploaded as well.
        uploaded(server, phrases[1]);
    }

    @Test
    public void voiceMessage() throws IOException {
        // the host: external storage is there; the microphone hears a steady vowel ("ee": 120 Hz
        // voice, formants at 270, 2290, 3010 Hz), which pocketsphinx takes for a word
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // n counts samples across reads, so the wave continues where the last read stopped.
            long n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples at 16000 per second; each sample sums
                // multiples of 120 Hz below 3900 Hz, each weighted by three bell curves centred on
                // the formants. An odd last byte is left unwritten, and the returned count is
                // rounded down to even.
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    double s = 0;
                    for (double f = 120; f < 3900; f += 120) {
                        s += (1 / (1 + Math.pow((f - 270) / 60, 2)) + 1 / (1 + Math.pow((f - 2290) / 100, 2))
                                + 1 / (1 + Math.pow((f - 3010) / 120, 2))) * Math.sin(2 * Math.PI * f * n / 16000);
                    }
                    data[offset + i] = (byte) (short) (3000 * s);
                    data[offset + i + 1] = (byte) ((short) (3000 * s) >> 8);
                }
                return size & ~1;
            }
        });
        int[] iat = {0, 0};  // sound heard, recognitions ended
        IntentFilter filter = new IntentFilter(Actions.ON_IAT_VOLUME_CHANGE);
        filter.addAction(Actions.ON_IAT_COMPLETE);
        filter.addAction(Actions.ON_IAT_ERROR);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Volume changes count in iat[0]; completion and error both count in iat[1].
                iat[Actions.ON_IAT_VOLUME_CHANGE.equals(intent.getAction()) ? 0 : 1]++;
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        Worker worker = signIn();
        me = worker.getHxAccount();
        text(U1, "Send me a voice note");
        ChatActivity chat = openChat(U1, "Li Si", 1);
        chat.findViewById(R.id.cb_send_voice).performClick();
        View talk = chat.findViewById(R.id.layout_pressed_to_talk);
        View recorder = chat.findViewById(R.id.view_voice_recorder_view);
        assertEquals(View.VISIBLE, talk.getVisibility());

        // released at once: too short; then slid up and released: cancelled; then taken back by
        // the system (0). Nothing is sent; the overlay, the pressed look and the wake lock go.
        for (int y : new int[]{10, -50, 0}) {
            // The counters are read before each round, so each round waits for new sound and for
            // its own recognition to end, and rounds never overlap.
            int heard = iat[0], ended = iat[1];
            touch(talk, MotionEvent.ACTION_DOWN, 10);
            waitFor("sound", () -> iat[0] > heard);
            touch(talk, MotionEvent.ACTION_MOVE, y);
            if (y < 0) assertEquals(asList(app.getString(R.string.release_to_cancel)), visibleTexts(recorder));
            touch(talk, y == 0 ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, y);
            if (y > 0) assertEquals(app.getString(R.string.the_recording_time_is_too_short), lastToast());
            assertFalse(recorder.getVisibility() == View.VISIBLE || talk.isPressed() || ((VoiceRecorderView) recorder).wakeLock.isHeld());
            waitFor("recognition", () -> iat[1] > ended);
        }
        // Still only the owner's message: none of the three attempts sent anything.
        assertEquals(1, EMClient.getInstance().chatManager().getConversation(U1).getAllMsgCount());

        // held for two seconds: a voice message with the WAV, its length and the recognised text
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, recorder.getVisibility());
        // Two seconds of wall time, not looper time.
        long until = System.currentTimeMillis() + 2000;
        waitFor("two seconds", () -> System.currentTimeMillis() > until);
        touch(talk, MotionEvent.ACTION_UP, 10);
        ListView lv = list(chat);
        // Moves the device clock while waiting, so the send and the list refresh can finish.
        flow("voice message", () -> lv.getCount() == 2);
        EMMessage m = last(U1);
        assertEquals(me, m.getFrom());
        assertTrue(((EMVoiceMessageBody) m.getBody()).getLength() >= 1);
        // The stored file starts with the WAV "RIFF" header.
        assertEquals("RIFF", new String(Files.readAllBytes(new File(path(m)).toPath()), 0, 4));
        String content = m.getStringAttribute("voice_content", "");
        assertFalse(content.isEmpty());
        View sent = view(lv, 1);
        assertTrue(shown(sent, R.id.send_layout));
        assertEquals(content, ((TextView) sent.findViewById(R.id.tv_voice_content)).getText().toString());
        Map<String, String> up = uploaded(server, content);
        assertEquals(asList(me, U1, "1", "8"), asList(up.get("fha"), up.get("tha"), up.get("mf"), up.get("ct")));
        assertEquals(2, EMClient.getInstance().chatManager().getConversation(U1).getAllMsgCount());
    }

    /** Android brings the chat back first after its process ended, the IM not started: closing it unbinds nothing it never bound (that throws). */
    @Test
    public void chatRestoredBeforeImStarts() {
        // Built without signing in, so the IM has not started when the chat runs through its life.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("data", U1).putExtra("data2", "Li Si")).setup();
        c.pause().stop().destroy();
        // The activity itself is the service connection that must not appear among the unbound
        // ones.
        assertFalse(shadowOf(app).getUnboundServiceConnections().contains(c.get()));
    }

    @Test
    public void playVoiceMessage() throws IOException {
        me = signIn().getHxAccount();
        EMMessage first = media(U3, "a.wav", "Battery is dead");
        EMMessage second = media(U3, "b.wav", "Please hurry");
        File secondFile = new File(path(second));
        // Deleting the second file makes it look not yet downloaded; the app must fetch it again
        // before playing it.
        assertTrue(secondFile.delete());   // not downloaded yet
        ChatActivity chat = openChat(U3, "Zhao Lei", 2);
        ListView lv = list(chat);

        view(lv, 0).findViewById(R.id.layout_voice).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(path(first)), shadowOf(player).getDataSource());
        // Playing the first message marks it listened, acked and read, and leaves the second
        // untouched.
        assertTrue(first.isListened() && first.isAcked() && !first.isUnread());
        assertFalse(second.isListened());

        // played to its end: the next unread one is fetched and played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(secondFile.exists());
        MediaPlayer next = players.get(players.size() - 1);
        assertTrue(next.isPlaying());
        assertEquals(DataSource.toDataSource(secondFile.getPath()), shadowOf(next).getDataSource());
        assertTrue(second.isListened() && second.isAcked());
        assertEquals(1, ChatAnim.getInstance().position);

        // tapping the playing one stops it
        view(lv, 1).findViewById(R.id.layout_voice).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(next).getState());
        assertEquals(-1, ChatAnim.getInstance().position);
        lookedUp(U3);
    }

    // ---- rules ----

    static EMMessage plain(String raw) {
        // Raw text with no envelope and no service_type attribute.
        EMMessage m = EMMessage.createTxtSendMessage(raw, me);
        m.setFrom(U1);
        return in(m);
    }

    static EMMessage command(String action, String to, Object content) {
        EMMessage m = EMMessage.createSendMessage(EMMessage.Type.CMD);
        m.addBody(new EMCmdMessageBody(action));
        m.setTo(to);
        m.setFrom(U1);
        // The content attribute is set only for a String, so null leaves it out entirely.
        if (content instanceof String) m.setAttribute("cmd_content", (String) content);
        return m;
    }

    @Test
    public void envelopesAndInvalidMessages() throws IOException {
        me = signIn().getHxAccount();
        MessageManager mm = MessageManager.getInstance();
        // Indexed by envelope type; null marks the types that are invalid inside an envelope (0
        // and 8).
        Class<?>[] infos = {null, TextInfo.class, AppointmentInfo.class, AppointmentInfo.class, LocationInfo.class,
                ShareLocationInfo.class, CallInfo.class, AppointmentInfo.class, null, NotifyInfo.class, CardInfo.class};
        for (int type = 0; type <= 12; type++) {
            MessageItem item = mm.emMessageToMessageItem(in(env(U1, type, "{}")));
            // type > 10 is tested first, so types 11 and 12 never index past the end of the array.
            if (type > 10 || infos[type] == null) {
                // 8 and 11 come only as voice and image bodies: in an envelope they are invalid, as are unknown types
                assertEquals(asList(0, true, null), asList(item.getMessageType(), item.isInvalidMessage(), item.getMessageInfo()));
            } else {
                assertEquals(type, item.getMessageType());
                assertTrue(infos[type].isInstance(item.getMessageInfo()) && !item.isInvalidMessage());
            }
        }
        // Types 2 and 3 share AppointmentInfo and differ only in its type string.
        assertEquals("repair", ((AppointmentInfo) mm.emMessageToMessageItem(in(env(U1, 2, "{}"))).getMessageInfo()).getType());
        assertEquals("secondCar", ((AppointmentInfo) mm.emMessageToMessageItem(in(env(U1, 3, "{}"))).getMessageInfo()).getType());
        // text that is no envelope is plain text
        for (String raw : new String[]{"See you at 5", "{\"content\":\"x\"}", "{broken"}) {
            MessageItem item = mm.emMessageToMessageItem(plain(raw));
            assertEquals(asList(1, raw), asList(item.getMessageType(), ((TextInfo) item.getMessageInfo()).getText()));
        }
        // bodies: voice and image; anything else (a command) is invalid
        assertEquals(8, mm.emMessageToMessageItem(media(U1, "c.wav", "")).getMessageType());
        EMMessage image = media(U1, "p.png", null);
        assertEquals(path(image), ((ImageInfo) mm.emMessageToMessageItem(image).getMessageInfo()).getPicPath());
        // A command body is not a chat message, so converting it as one gives an invalid item.
        assertTrue(mm.emMessageToMessageItem(command("action_common_share_location", me, "{}")).isInvalidMessage());
        // a notice for another worker is invalid; for me, or for every worker, it is not
        assertTrue(mm.emMessageToMessageItem(notice(U1, "x", "w_other")).isInvalidMessage());
        assertFalse(mm.emMessageToMessageItem(notice(U1, "x", me)).isInvalidMessage());
        assertFalse(mm.emMessageToMessageItem(notice(U1, "x", null)).isInvalidMessage());
        // commands: valid only with a known action, its content, and me as the target (issue 6)
        String sharing = json("isSharingLocation", true);
        // A valid command needs a known action, content and me as the target. Changing the target,
        // the action or the content one at a time makes each of the other three invalid.
        assertFalse(mm.emMessageToCommandItem(command("action_common_share_location", me, sharing)).isInvalidCommand());
        assertTrue(mm.emMessageToCommandItem(command("action_common_share_location", "w_other", sharing)).isInvalidCommand());
        assertTrue(mm.emMessageToCommandItem(command("action_unknown", me, sharing)).isInvalidCommand());
        assertTrue(mm.emMessageToCommandItem(command("action_appointment_share_location", me, null)).isInvalidCommand());
    }

    @Test
    public void categoriesAccountsAndSummaries() throws IOException {
        me = signIn().getHxAccount();
        MessageManager mm = MessageManager.getInstance();
        MessageItem got = mm.emMessageToMessageItem(text(U1, "hi"));
        // An owner's message is category 2, sent from the owner to me, service type 2 and not a
        // sent message.
        assertEquals(asList(2, U1, me, 2, false), asList(got.getMessageCategory(), got.getSendHxAccount(),
                got.getReceiveHxAccount(), got.getServiceType(), got.isSendMessage()));
        // the worker's own message: sent by the worker to the owner (issue 6)
        MessageItem sent = mm.sendTextMessage("ok", U1, null);
        assertEquals(asList(1, me, U1, true), asList(sent.getMessageCategory(), sent.getSendHxAccount(),
                sent.getReceiveHxAccount(), sent.isSendMessage()));
        // message_category overrides only with 0 (communal); no service_type reads as 0
        assertEquals(0, mm.emMessageToMessageItem(notice(U1, "n", null)).getMessageCategory());
        EMMessage other = env(U1, 1, json("text", "x"));
        other.setAttribute("message_category", 1);
        // Category 1 in the attribute is ignored, and the item stays at 2.
        assertEquals(2, mm.emMessageToMessageItem(in(other)).getMessageCategory());
        assertEquals(0, mm.emMessageToMessageItem(plain("plain")).getServiceType());

        // summaries (conversation list) and contents (notifications)
        assertEquals("", mm.getMessageSummary(in(env(U1, 12, "{}"))));
        int[][] summaries = {{1, R.string.message_summary_text}, {4, R.string.message_summary_location},
                {2, R.string.message_summary_car_repair}, {7, R.string.message_summary_appointment}};
        for (int[] s : summaries) {
            // Each pair maps an envelope type to the summary string shown for it.
            assertEquals(app.getString(s[1]), mm.getMessageSummary(in(env(U1, s[0], json("text", "")))));
        }
        assertEquals(app.getString(R.string.message_summary_notify), mm.getMessageSummary(notice(U1, "", null)));
        EMMessage said = media(U1, "d.wav", "Tyre is flat");
        EMMessage silent = media(U1, "e.wav", "");
        String label = app.getString(R.string.message_summary_voice);
        // A voice message's summary is its recognised text when there is some and the voice label
        // otherwise. Its notification content is the label followed by the text.
        assertEquals(asList("Tyre is flat", label), asList(mm.getMessageSummary(said), mm.getMessageSummary(silent)));
        assertEquals(asList(label + "Tyre is flat", label), asList(mm.getMessageContent(mm.emMessageToMessageItem(said)),
                mm.getMessageContent(mm.emMessageToMessageItem(silent))));
    }

    @Test
    public void dateLines() {
        me = signIn().getHxAccount();
        text(U1, "first");
        ChatActivity chat = openChat(U1, "Li Si", 1);
        MessageManager mm = MessageManager.getInstance();
        // old is three days back, so its lines show the date; now is today and shows the time
        // only.
        long old = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L, now = System.currentTimeMillis();
        // Gaps: row 1 is exactly 300000 ms after row 0, which is not more than five minutes, so it
        // has no line. Row 2 is 300001 ms after row 1 and gets one. Row 3 is the notice.
        long[] times = {old, old + 300000, old + 600001, old + 3600000, old + 900000, now};
        List<MessageItem> items = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            // Row 3 is a communal notice; every other row is a text. setCreateDate replaces the IM
            // time with the planned one.
            MessageItem item = mm.emMessageToMessageItem(i == 3 ? notice(U1, "n", null) : text(U1, "t"));
            item.setCreateDate(times[i]);
            items.add(item);
        }
        // A new adapter over these items alone, apart from the chat's own list.
        MessageListAdapter adapter = new MessageListAdapter(chat, items, U1);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            TextView date = (TextView) adapter.getView(i, null, list(chat)).findViewById(R.id.tv_date);
            lines.add(date.getVisibility() == View.VISIBLE ? date.getText().toString() : null);
        }
        // The date in the device's short date form, followed by a space before the time.
        String day = DateFormat.getDateFormat(app).format(new Date(old)) + " ";
        // first row; 5 min apart: none; over 5 min: shown; communal rows never; today: time only
        assertEquals(asList(day + hhmm(old), null, day + hhmm(old + 600001), null, day + hhmm(old + 900000),
                hhmm(now)), lines);
        // Waits for the app's lookup of the owner to finish before the test ends.
        lookedUp(U1);
    }
}
