/*
 * Drives the app's voice-call screens and call manager under Robolectric by handing call-state
 * events to the IM client, then checks the screen texts, the audio settings, the countdown that
 * hangs up an unanswered call and the running call timer. Each call test first runs
 * signInForCalls, which signs in and waits until the app can receive incoming calls. ring then
 * delivers a CONNECTING event and builds the call screen the app started, keeping its controller
 * in screens so that later rings can destroy finished screens. Time moves only through idle and
 * seconds, which run the main looper. state and isCalling read the IM call state and the manager's
 * private flag.
 */
package com.jalrodex.business.service.ui.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.chat.EMClient;
import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.managers.call.VoiceCallManager;
import com.jalrodex.business.service.managers.call.VoiceCallManager.VoiceCallState;
import com.jalrodex.business.service.models.message.messageInfo.CallInfo;
import com.jalrodex.business.service.views.message.ReceiveCallView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.hyphenate.chat.EMCallStateChangeListener.CallState.ACCEPTED;
import static com.hyphenate.chat.EMCallStateChangeListener.CallState.CONNECTING;
import static com.hyphenate.chat.EMCallStateChangeListener.CallState.DISCONNECTED;
import static com.hyphenate.chat.EMCallStateChangeListener.CallState.IDLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32 (incoming call) and J33 (call out), with the call-state texts and the call timer they rest on. */
public class VoiceCallTest extends AppTest {
    /**
     * Controllers of the call screens ring built, in the order they were built. Tests pick one by
     * index (0, 1) to pause and resume it, and ring walks the list to destroy screens that have
     * finished.
     */
    private final List<ActivityController<CallInActivity>> screens = new ArrayList<>();

    @Test
    public void j32AnswerIncomingCall() {
        signInForCalls();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // An unknown caller: the lookup fails, no screen opens, and the caller gives up.
        EMClient.getInstance().handInCall("u9999_svc", CONNECTING);
        idle(Duration.ZERO);
        // The wait is on the manager's flag because no screen opens for this caller, so only that
        // flag shows the attempt has ended before the next ring starts.
        waitFor("failed caller lookup", () -> !isCalling());
        EMClient.getInstance().handInCall("u9999_svc", DISCONNECTED);

        CallInActivity screen = ring("u2001_svc");
        assertEquals("Li Si", text(screen, R.id.tv_name));
        assertEquals(screen.getString(R.string.is_calling), text(screen, R.id.tv_call_state));
        // Answering moves the IM call state from CONNECTING to ACCEPTED and brings up the answered
        // controls; the state text then changes as asserted below.
        click(screen, R.id.btn_answer);
        assertEquals(ACCEPTED, state());
        assertEquals(screen.getString(R.string.waiting_me_answer), text(screen, R.id.tv_call_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_call_answered).getVisibility());
        // Three one-second steps make the timer read "00:03": elapsed seconds shown as mm:ss.
        seconds(3);
        assertEquals("00:03", text(screen, R.id.tv_call_time));
        // Clearing the log first puts the pause entry at index 0 and the resume entry at index 1
        // under the EMCallManager tag.
        ShadowLog.clear();
        // Each checkbox is clicked twice. The first round turns silence and hands-free on, which
        // pauses the voice and puts the speaker in communication mode. The second round turns both
        // off, which resumes the voice and turns the speaker off.
        click(screen, R.id.cb_silence);
        click(screen, R.id.cb_hands_free);
        assertTrue(ShadowLog.getLogsForTag("EMCallManager").get(0).msg.contains("paused"));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        click(screen, R.id.cb_silence);
        click(screen, R.id.cb_hands_free);
        assertTrue(ShadowLog.getLogsForTag("EMCallManager").get(1).msg.contains("resumed"));
        assertFalse(audio.isSpeakerphoneOn());
        // Hanging up returns the IM to IDLE and finishes the screen; the next ring destroys it.
        click(screen, R.id.btn_hangup);
        assertEquals(IDLE, state());
        assertTrue(screen.isFinishing());

        screen = ring("u2002_svc");
        assertEquals("Wang Fang", text(screen, R.id.tv_name));
        click(screen, R.id.btn_reject);
        assertEquals(IDLE, state());
        assertTrue(screen.isFinishing());

        screen = ring("u2003_svc");
        click(screen, R.id.btn_answer);
        // The declined screen's countdown is gone with it: the answered call outlives its 60 s.
        seconds(62);
        assertEquals(ACCEPTED, state());
        // On a remote disconnect the screen shows finish_call but stays open. With no time passed
        // it is not finishing; 500 ms later it is, so the closing text is visible for that half
        // second.
        EMClient.getInstance().handInCall("u2003_svc", DISCONNECTED);
        idle(Duration.ZERO);
        assertEquals(screen.getString(R.string.finish_call), text(screen, R.id.tv_call_state));
        assertFalse(screen.isFinishing());
        idle(Duration.ofMillis(500));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void j33CallOut() {
        signInForCalls();
        List<VoiceCallState> states = new ArrayList<>();
        VoiceCallManager calls = VoiceCallManager.getInstance();
        // Only the VoiceCallState callback is recorded; the other callbacks are left empty so the
        // list holds just the manager's state sequence.
        calls.addCallListener(new VoiceCallManager.CallOtherCallBack() {
            public void inComingCall(String from, String to, VoiceCallManager.VoiceCallType callType) {
            }

            public void callStateUpdate(int state, String from, String to) {
            }

            public void callStateUpdate(VoiceCallState voiceCallState) {
                states.add(voiceCallState);
            }

            public void netStateUpdate(String account, int netState) {
            }
        });
        // makeCall returns 0 for this first call, as the assertion requires.
        assertEquals(0, calls.makeCall("u2001_svc"));
        // A second call while one is up is refused by the IM; the first goes on.
        calls.makeCallPhone("u2002_svc");
        // An ACCEPTED event from the refused second callee does not change the state, which stays
        // CONNECTING because the live call is the first one.
        EMClient.getInstance().handInCall("u2002_svc", ACCEPTED);
        assertEquals(CONNECTING, state());
        EMClient.getInstance().handInCall("u2001_svc", ACCEPTED);
        assertEquals(ACCEPTED, state());
        // Hanging up adds Disconnected and leaves the IM IDLE.
        calls.hangupCall();
        assertEquals(IDLE, state());
        calls.makeCallPhone("u2002_svc");
        EMClient.getInstance().handInCall("u2002_svc", DISCONNECTED);
        // The idle lets the disconnect callback reach the listener before the list is compared.
        // Connecting and Confirmed come from the first call, then Disconnected from hanging up,
        // then Connecting and Disconnected from the last call: five states in all.
        idle(Duration.ZERO);
        assertEquals(Arrays.asList(VoiceCallState.Connecting, VoiceCallState.Confirmed, VoiceCallState.Disconnected,
                VoiceCallState.Connecting, VoiceCallState.Disconnected), states);

        CallOutActivity out = (CallOutActivity) start(new Intent(app, CallOutActivity.class));
        assertTrue(visibleTexts(out.findViewById(android.R.id.content)).contains(out.getString(R.string.is_calling)));

        new FloatCallWindow().createCallWindow(app);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The window count after the first createCallWindow is the baseline. A second call must
        // leave the count unchanged, with its view last in the list.
        int shown = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size();
        new FloatCallWindow().createCallWindow(app);   // the next call's window takes the place of the last
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(shown, windows.size());
        View window = windows.get(windows.size() - 1);
        assertEquals(Arrays.asList(app.getString(R.string.label_in_call)), visibleTexts(window));
        long t = SystemClock.uptimeMillis();
        // Two touch points: x 300 is sent as DOWN and x 120 as MOVE. After each one the layout
        // params must put the window's centre under the finger.
        for (int[] at : new int[][]{{300, 500}, {120, 800}}) {
            int action = at[0] == 300 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // right gravity: x counts from the screen's right edge, and the window's centre follows the finger
            assertEquals(at[0], app.getResources().getDisplayMetrics().widthPixels - params.x - window.getWidth() / 2);
            // For a window 80 pixels high, a finger at y 500 gives params.y of 500 - 40 - 40 =
            // 420.
            assertEquals(at[1] - window.getHeight() / 2 - 40, params.y);
        }
    }

    @Test
    public void callStatesShowTheirTexts() {
        ReceiveCallView view = new ReceiveCallView(app);
        TextView info = view.findViewById(R.id.tv_call_info);
        // 125 seconds is shown as 02:05 (2 × 60 + 5).
        view.setMessageInfo(CallInfo.makeAnsweredMessage(125));
        assertEquals("Call duration 02:05", info.getText().toString());
        view.setMessageInfo(CallInfo.makeCanceledMessage());
        assertEquals(app.getString(R.string.call_cancel), info.getText().toString());
        view.setMessageInfo(CallInfo.makeRejectedMessage());
        assertEquals(app.getString(R.string.call_rejected), info.getText().toString());
        // No state (0) and no info leave the text as it was.
        view.setMessageInfo(new CallInfo());
        view.setMessageInfo(null);
        assertEquals(app.getString(R.string.call_rejected), info.getText().toString());
    }

    @Test
    public void callTimerHangsUpUnansweredCallOnceAndCountsAnsweredCall() {
        signInForCalls();
        // Unanswered: hung up about 60 s after the screen opened, however often it resumes.
        CallInActivity screen = ring("u2001_svc");
        // Two pause and resume rounds must neither restart the countdown nor add a second one. The
        // hang-up still comes 60 s after the screen opened.
        screens.get(0).pause().resume().pause().resume();
        // At 55 s the call is still ringing, no call time is shown and the screen is open. Five
        // more seconds make 60, and the call is hung up.
        seconds(55);
        assertEquals(CONNECTING, state());
        assertEquals("", text(screen, R.id.tv_call_time));
        assertFalse(screen.isFinishing());
        seconds(5);
        assertEquals(IDLE, state());
        assertTrue(screen.isFinishing());

        // Answered: no countdown cuts it (nor one a resume would start); the timer counts and stops at the end.
        screen = ring("u2002_svc");
        click(screen, R.id.btn_answer);
        // The timer shows 00:00 as soon as the call is answered. After 62 one-second steps it
        // reads 01:02.
        assertEquals("00:00", text(screen, R.id.tv_call_time));
        screens.get(1).pause().resume();
        seconds(62);
        assertEquals(ACCEPTED, state());
        assertEquals("01:02", text(screen, R.id.tv_call_time));
        EMClient.getInstance().handInCall("u2002_svc", DISCONNECTED);
        // Two more seconds leave the text at 01:02, so the timer stopped at the disconnect. They
        // also cover the half second before the screen finishes.
        seconds(2);
        assertEquals("01:02", text(screen, R.id.tv_call_time));
        assertTrue(screen.isFinishing());
    }

    /**
     * Must run before any call event is handed in. The wait ends only when the app has a receiver
     * for the IM's incoming-call broadcast action and the IM reports a login, so later events
     * reach the app.
     */
    private void signInForCalls() {
        // The phone's default ringtone, as the host holds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        signIn();
        Intent incoming = new Intent(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
        waitFor("call receiver", () -> shadowOf(app).hasReceiverForIntent(incoming)
                && EMClient.getInstance().isLoggedInBefore());
    }

    /** The owner calls in; the screen the app starts is built (and destroyed once finished, as Android would). */
    private CallInActivity ring(String owner) {
        // Finished screens are destroyed before the next call. Whatever they scheduled, such as a
        // declined screen's countdown, then ends with them and cannot act on the new call.
        for (ActivityController<CallInActivity> c : screens) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        EMClient.getInstance().handInCall(owner, CONNECTING);
        Intent[] found = new Intent[1];
        // The one-slot array carries the intent out of the lambda, which cannot assign a local.
        // The wait ends on the first activity start the app records.
        waitFor("call screen", () -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CallInActivity.class.getName(), found[0].getComponent().getClassName());
        // The screen is built from the app's own intent so its extras reach it, and setup takes it
        // through creation to a visible, resumed state.
        ActivityController<CallInActivity> controller = Robolectric.buildActivity(CallInActivity.class, found[0]).setup();
        screens.add(controller);
        // Runs work posted during setup so names and state texts are filled in before the caller
        // reads them.
        idle(Duration.ZERO);
        return controller.get();
    }

    /**
     * Reads the manager's private isCalling field by reflection. A missing or unreadable field
     * becomes an AssertionError, so the test fails instead of reading a default.
     */
    private static boolean isCalling() {
        try {
            java.lang.reflect.Field f = VoiceCallManager.getInstance().getClass().getDeclaredField("isCalling");
            f.setAccessible(true);
            return f.getBoolean(VoiceCallManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static CallState state() {
        return EMClient.getInstance().callManager().getCallState();
    }

    private static String text(CallInActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(CallInActivity screen, int id) {
        // The idle after the click runs whatever the click handler posted before the caller
        // asserts.
        screen.findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    /** Runs the main looper second by second (each step lets the app's 1 s ticks repost). */
    private static void seconds(int n) {
        for (int i = 0; i < n; i++) {
            idle(Duration.ofSeconds(1));
        }
    }

    private static void idle(Duration d) {
        // Advances the main looper's clock by d and runs the tasks due in that span; Duration.ZERO
        // runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}
