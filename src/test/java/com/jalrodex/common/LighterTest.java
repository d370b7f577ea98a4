/*
 * Robolectric tests that check how annotated fields and methods are bound for an activity
 * (ShareScreen), a fragment (SettingsPart) and a custom layout (OperationBar). @ViewById and
 * @FragmentById fields are filled, @OnClick and @OnLongClick methods are wired, @OnClickForward
 * starts an activity, and @RunOnUIThread methods run once on the main thread. Each test first
 * builds a ShareScreen through setup(), which also hosts the fragment and supplies the layout's
 * context. Then it drives clicks or raw touch events and checks the recorded calls or counters and
 * the next started activity. The @Before step empties the static ViewCache before every test, so
 * state cannot carry over between tests.
 */
package com.jalrodex.common;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.ui.SettingActivity;
import com.jalrodex.business.service.ui.appointment.AppointmentListActivity;
import com.jalrodex.business.service.ui.common.LocationFragment;
import com.jalrodex.common.ui.BaseLayout;
import com.jalrodex.common.ui.annotation.activity.AnnotationActivity;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.FragmentById;
import com.jalrodex.common.ui.annotation.common.annotations.OnClick;
import com.jalrodex.common.ui.annotation.common.annotations.OnClickForward;
import com.jalrodex.common.ui.annotation.common.annotations.OnLongClick;
import com.jalrodex.common.ui.annotation.common.annotations.RunOnUIThread;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.common.ui.annotation.fragment.AnnotationFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J34: Lighter binds the annotations of an activity, a fragment and a layout. */
public class LighterTest extends AppTest {

    /** A caller's screen: the app's share-location layout, with its location fragment. */
    @ContentView(R.layout.activity_share_location)
    public static class ShareScreen extends AnnotationActivity {
        /**
         * Records each annotated method that ran, in order; the tests compare it with exact lists,
         * so an extra, missing or reordered entry fails them.
         */
        final List<String> calls = new ArrayList<>();
        @ViewById(R.id.btn_quit_share_location)
        private Button quit;
        @ViewById(R.id.map_View)
        private View map;
        /**
         * The test expects this field to stay null after setup rather than make binding fail.
         */
        @ViewById(R.id.tv_title)
        private View title;
        /**
         * Expected to be the very instance the support fragment manager returns for this id.
         */
        @FragmentById(R.id.fragment_location)
        private LocationFragment location;

        @OnClick(R.id.btn_quit_share_location)
        private void quit() {
            calls.add("click");
        }

        @OnLongClick(R.id.btn_quit_share_location)
        private void hold() {
            calls.add("long");
        }

        @OnClick(R.id.btn_user)
        private void absent() {
            calls.add("absent");
        }

        /**
         * Clicking map_View starts SettingActivity, but "forward body" never shows up in calls, so
         * this method body is not run by the forward.
         */
        @OnClickForward(value = R.id.map_View, target = SettingActivity.class)
        private void toSettings() {
            calls.add("forward body");
        }

        /**
         * Runs once during setup, on the main looper's thread and after the fields are bound, so
         * its entry reads "ready on <main thread> true".
         */
        @RunOnUIThread
        private void ready() {
            calls.add("ready on " + Thread.currentThread().getName() + " " + (quit != null));
        }
    }

    /**
     * Its location field is expected to be the same LocationFragment instance as the host
     * ShareScreen's, not a new one.
     */
    @ContentView(R.layout.activity_setting)
    public static class SettingsPart extends AnnotationFragment {
        final List<String> calls = new ArrayList<>();
        @ViewById(R.id.btn_message_list)
        private Button list;
        @ViewById(R.id.btn_setting_check_version)
        private Button version;
        @FragmentById(R.id.fragment_location)
        private LocationFragment location;

        @OnClick(R.id.btn_setting_check_version)
        private void check() {
            calls.add("click");
        }

        @OnLongClick(R.id.btn_setting_check_version)
        private void hold() {
            calls.add("long");
        }

        @OnClickForward(value = R.id.btn_message_list, target = AppointmentListActivity.class)
        private void toList() {
            calls.add("forward body");
        }

        @RunOnUIThread
        private void ready() {
            calls.add("ready on " + Thread.currentThread().getName());
        }
    }

    @ContentView(R.layout.view_chat_operation)
    public static class OperationBar extends BaseLayout {
        // Bound while the super constructor runs, so no initializers here.
        int clicks;
        int longs;
        @ViewById(R.id.ll_appointment)
        private Button appointment;
        @ViewById(R.id.rl_location)
        private Button location;

        public OperationBar(Context context) {
            super(context);
        }

        @OnClick(R.id.rl_location)
        private void located() {
            clicks++;
        }

        @OnLongClick(R.id.ll_quick_answer)
        private void held() {
            longs++;
        }
    }

    @ContentView(R.layout.view_chat_operation)
    public static class BrokenBar extends BaseLayout {
        public BrokenBar(Context context) {
            super(context);
        }

        @OnClick(R.id.btn_user)
        private void absent() {
        }
    }

    @Before
    public void newProcessCache() {
        // A static cache of the library: a new process starts with it empty.
        ViewCache.clear();
    }

    /**
     * Name of the main looper's thread, used to build the expected "ready on" entry instead of
     * hard-coding a thread name.
     */
    private static String main() {
        return Looper.getMainLooper().getThread().getName();
    }

    @Test
    public void j34LighterBindsActivity() {
        // setup() runs the activity through its create, start and resume steps, so binding and the
        // @RunOnUIThread call have already happened here.
        ShareScreen s = Robolectric.buildActivity(ShareScreen.class).setup().get();
        assertSame(s.findViewById(R.id.btn_quit_share_location), s.quit);
        assertSame(s.findViewById(R.id.map_View), s.map);
        assertNull(s.title);
        assertNotNull(s.location);
        assertSame(s.getSupportFragmentManager().findFragmentById(R.id.fragment_location), s.location);
        // Exactly one entry: ready ran once, and no click method ran during binding.
        assertEquals(Arrays.asList("ready on " + main() + " true"), s.calls);

        s.quit.performClick();
        // The forward adds nothing to calls, so after this line the list has gained only the
        // "click" from the quit button.
        s.map.performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Arrays.asList("ready on " + main() + " true", "click"), s.calls);
    }

    @Test
    public void j34FragmentLighterBindsFragment() {
        ShareScreen s = Robolectric.buildActivity(ShareScreen.class).setup().get();
        SettingsPart part = new SettingsPart();
        // commitNow attaches the fragment at once, so its view exists and its fields are bound
        // before the asserts that follow.
        s.getSupportFragmentManager().beginTransaction().add(android.R.id.content, part).commitNow();
        assertSame(part.getView().findViewById(R.id.btn_message_list), part.list);
        assertNotNull(part.version);
        assertSame(s.location, part.location);

        part.version.performClick();
        // The long click records "long"; the list click then forwards without running toList, so
        // no "forward body" entry follows.
        part.version.performLongClick();
        part.list.performClick();
        assertEquals(AppointmentListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Arrays.asList("ready on " + main(), "click", "long"), part.calls);
    }

    /** A second fragment with the same ids binds its own views, not those the first left in the cache. */
    @Test
    public void secondFragmentBindsItsOwnViews() {
        ShareScreen s = Robolectric.buildActivity(ShareScreen.class).setup().get();
        SettingsPart first = new SettingsPart(), second = new SettingsPart();
        s.getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).commitNow();
        // Both fragments use the same ids in the same container; the second's fields must point at
        // its own views, so its clicks land only in second.calls.
        s.getSupportFragmentManager().beginTransaction().add(android.R.id.content, second).commitNow();
        second.version.performClick();
        second.version.performLongClick();
        second.list.performClick();
        assertEquals(AppointmentListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Arrays.asList("ready on " + main(), "click", "long"), second.calls);
        // The first fragment only got its ready call; none of the clicks reached it.
        assertEquals(Arrays.asList("ready on " + main()), first.calls);
    }

    @Test
    public void j34LayoutLighterBindsLayout() {
        ShareScreen s = Robolectric.buildActivity(ShareScreen.class).setup().get();
        // Binding happens inside the BaseLayout constructor, so the fields and listeners are ready
        // as soon as new returns.
        OperationBar bar = new OperationBar(s);
        assertSame(bar.findViewById(R.id.ll_appointment), bar.appointment);
        // getViewById returns the same view instance as the bound field.
        assertSame(bar.getViewById(R.id.rl_location), bar.location);
        bar.location.performClick();
        bar.location.performClick();
        bar.findViewById(R.id.ll_quick_answer).performLongClick();
        // Two clicks give 2 and one long press gives 1; the counts show each listener runs once
        // per event.
        assertEquals(2, bar.clicks);
        assertEquals(1, bar.longs);
    }

    /** A long press calls the @OnLongClick method without consuming it: the click still fires on release. */
    @Test
    public void longPressIsNotConsumedAndMissingViewsFailOnlyOutsideActivities() {
        ShareScreen s = Robolectric.buildActivity(ShareScreen.class).setup().get();
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN at (5, 5), then one second of looper time, which is longer than the
        // long-press timeout, so the long click fires while the finger is still down.
        s.quit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(s.calls.contains("long"));
        t = SystemClock.uptimeMillis();
        // ACTION_UP on the same spot after the long press still produces a click, so the expected
        // order is "long" then "click".
        s.quit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready on " + main() + " true", "long", "click"), s.calls);

        // An @OnClick on an id missing from the layout is skipped by an activity (it started), fails a layout.
        try {
            // Expected to throw a NullPointerException while binding.
            new BrokenBar(s);
            fail("a layout binds a click to a missing view");
        } catch (NullPointerException expected) {
        }
    }
}
