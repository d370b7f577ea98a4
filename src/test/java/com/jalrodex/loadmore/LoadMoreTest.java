/*
 * Robolectric tests of a list screen, Places, whose load-more adapter and pull-to-refresh header
 * are set up in onCreate. The adapter never fetches anything: each load it asks for is parked in
 * loads, and the tests finish it by hand with onSuccess or onFailure, then wait for the footer
 * text they expect. The header test sends touch events to the PtrFrameLayout and lets time pass
 * with pass(). After each step it draws the header onto a ShadowCanvas and reads back where the
 * dots lie and how large they are.
 */
package com.jalrodex.loadmore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.views.header.JalroDexRefreshHeader;
import com.jalrodex.common.ui.PackActivity;
import com.jalrodex.loadmore.mamager.JalroDexBaseAdapter;
import com.jalrodex.loadmore.mamager.JalroDexHolder;
import com.jalrodex.loadmore.mamager.UiHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J38: the load-more adapter's footer, and the pull-to-refresh header. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LoadMoreTest extends AppTest {

    /** A caller's place list, set up as the app's list screens set up theirs. */
    public static class Places extends PackActivity {
        /**
         * One callback is added per load the adapter asks for, so size() counts the loads asked
         * and get(i) lets a test end load i however it likes.
         */
        final List<JalroDexBaseAdapter.LoadMoreCallBack<String>> loads = new ArrayList<>();
        /**
         * Counts onRefreshBegin calls; the header test expects exactly one after a single pull and
         * release.
         */
        int refreshes;
        PtrFrameLayout ptr;
        JalroDexRefreshHeader header;
        ListView list;
        JalroDexBaseAdapter<String> adapter;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_appointment_list);
            ptr = getViewById(R.id.material_style_ptr_frame);
            list = getViewById(R.id.lv_appointment_list);
            header = new JalroDexRefreshHeader(this, 1);
            header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
            header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
            header.setPtrFrameLayout(ptr);
            ptr.setLoadingMinTime(350);
            ptr.setDurationToCloseHeader(350);
            ptr.setHeaderView(header);
            ptr.addPtrUIHandler(header);
            // With pull-to-refresh off, PtrFrameLayout starts the refresh on release rather than
            // mid-pull, which is why refreshes is checked only after ACTION_UP.
            ptr.setPullToRefresh(false);
            // Keeps the header showing while refreshing, so its dots can still be drawn and
            // measured then.
            ptr.setKeepHeaderWhenRefresh(true);
            ptr.setPtrHandler(new PtrHandler() {
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // Allows a pull only when the content is scrolled to its top; the header test
                    // never scrolls the list, so its pull is accepted.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }

                public void onRefreshBegin(PtrFrameLayout frame) {
                    refreshes++;
                }
            });
            adapter = new JalroDexBaseAdapter<String>(this) {
                protected JalroDexHolder getItemHolder(int position) {
                    return new JalroDexHolder<String>() {
                        TextView address;

                        public View inflateAndFindView(int position) {
                            View row = View.inflate(Places.this, R.layout.item_adapter, null);
                            address = (TextView) row.findViewById(R.id.address);
                            return row;
                        }

                        public void bindData(int position, String data) {
                            address.setText(data);
                        }
                    };
                }

                // The tests feed a full first page of 10 and then a page of 3, after which the
                // footer reads "No more results" and no third load is asked.
                protected int getPageSize() {
                    return 10;
                }

                protected boolean isSupportLoadMore() {
                    return true;
                }

                // Only records the callback; no load finishes until a test calls it.
                protected void onLoadMore(LoadMoreCallBack<String> callBack) {
                    loads.add(callBack);
                }
            };
            adapter.setUiHandler(new UiHandler() {
                @Override
                public void getRetryItem(ViewGroup retryContainer) {
                    // A click on the retry row rebinds the adapter, which is how performClick on
                    // item_loadmore_retry leads to a new load.
                    retryContainer.setOnClickListener(v -> adapter.notifyChange());
                }
            });
            list.setAdapter(adapter);
        }

        /**
         * from and count give "Place from" up to "Place from+count-1", so page(11, 3) yields
         * Places 11, 12 and 13.
         */
        List<String> page(int from, int count) {
            List<String> page = new ArrayList<>();
            for (int i = from; i < from + count; i++) {
                page.add("Place " + i);
            }
            return page;
        }

        List<String> shown() {
            return visibleTexts(list);
        }

        /** Scrolls to the end of the list, as the user does to see more. */
        void toEnd() {
            // getCount includes the footer row (13 places give 14 below), so count - 1 selects the
            // footer; idling the main looper lets the list lay out and bind it.
            list.setSelection(adapter.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitShown(final Places s, final String text) {
        waitFor(text, () -> s.shown().contains(text));
    }

    @Test
    public void j38LoadMoreFooterStates() {
        // setup() takes the activity through create, start and resume, so onCreate has built the
        // list before the test touches it.
        final Places s = Robolectric.buildActivity(Places.class).setup().get();
        s.adapter.setData(s.page(1, 10));
        s.toEnd();
        waitShown(s, "Loading…");
        assertTrue(s.shown().contains("Place 10"));
        assertEquals(1, s.loads.size());

        s.loads.get(0).onFailure("timed out");
        waitShown(s, "Could not load more");
        s.list.findViewById(R.id.item_loadmore_retry).performClick();
        waitShown(s, "Loading…");
        assertEquals(2, s.loads.size());

        // 10 + 3 = 13 places, and the count waited for is 14, one more than the places.
        s.loads.get(1).onSuccess(s.page(11, 3));
        waitFor("place 13", () -> s.adapter.getCount() == 14);
        s.toEnd();
        waitShown(s, "No more results");
        assertTrue(s.shown().contains("Place 13"));
        // Still 2: after the short page, reaching the end again asks for nothing.
        assertEquals(2, s.loads.size());

        s.adapter.setDataError("bad json");
        waitFor("error row", () -> s.shown().equals(Collections.singletonList("The data could not be read")));
        s.adapter.setData(new ArrayList<String>());
        waitFor("empty row", () -> s.shown().equals(Collections.singletonList("Nothing found")));
    }

    /** Offline, the footer shows retry and no load is asked; a null page ends the load without completing. */
    @Test
    public void offlineRetriesAndNullPageKeepsLoading() {
        final Places s = Robolectric.buildActivity(Places.class).setup().get();
        // The current network is saved so it can be put back after the test goes offline.
        ConnectivityManager cm = s.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        s.adapter.setData(s.page(1, 10));
        s.toEnd();
        waitShown(s, "Could not load more");
        // None of the loads reached onLoadMore while offline, yet the footer still shows the retry
        // text.
        assertEquals(0, s.loads.size());

        shadowOf(cm).setActiveNetworkInfo(online);
        s.list.findViewById(R.id.item_loadmore_retry).performClick();
        waitFor("a load", () -> s.loads.size() == 1);
        s.loads.get(0).onSuccess(null);
        // Rebinding after the null page is what makes the adapter ask again; the footer must not
        // claim the list is done.
        s.adapter.notifyChange();
        waitFor("next load", () -> s.loads.size() == 2);
        assertFalse(s.shown().contains("No more results"));
    }

    /** The header's three dots as drawn: their spread, then their radii. */
    private static float[] dots(View header) {
        // A fresh canvas on each call means the ShadowCanvas history holds only this draw's
        // circles.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        header.draw(canvas);
        ShadowCanvas drawn = Shadow.extract(canvas);
        assertEquals(3, drawn.getCirclePaintHistoryCount());
        // Index 0 is the x distance from the first circle's centre to the third's; indices 1 to 3
        // are the three radii in drawing order.
        return new float[]{drawn.getDrawnCircle(2).centerX - drawn.getDrawnCircle(0).centerX,
                drawn.getDrawnCircle(0).radius, drawn.getDrawnCircle(1).radius, drawn.getDrawnCircle(2).radius};
    }

    private static void touch(View v, int action, float y) {
        // Down and event time are both now, with x fixed at 100 and no meta state; the 400 ms
        // after each event let the frame settle before the next.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
        pass(400);
    }

    /** Lets time pass as on a screen: the frame's scroller posts itself until its time is up. */
    private static void pass(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Steps of 10 ms, running at most 50 tasks per step, so a scroller that reposts itself
        // advances with the clock and cannot spin forever in one step.
        for (long t = 0; t < ms; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int i = 0; i < 50 && !main.isIdle(); i++) {
                main.runOneTask();
            }
        }
    }

    @Test
    public void j38RefreshHeaderFollowsPullAndRefresh() {
        final Places s = Robolectric.buildActivity(Places.class).setup().get();
        // The first dot's radius with no touch yet, used as the resting size later.
        float rest = dots(s.header)[1];
        touch(s.ptr, MotionEvent.ACTION_DOWN, 10);
        touch(s.ptr, MotionEvent.ACTION_MOVE, 60);
        // A 50 px pull gives this spread and a 190 px pull gives full; the spread must exceed 5
        // and grow with the pull.
        float half = dots(s.header)[0];
        touch(s.ptr, MotionEvent.ACTION_MOVE, 200);
        float full = dots(s.header)[0];
        assertTrue(half + " < " + full, half > 5 && half < full);
        touch(s.ptr, MotionEvent.ACTION_UP, 200);
        assertEquals(1, s.refreshes);
        assertTrue(s.ptr.isRefreshing());
        // While refreshing, the dots are spread and pulse (the screen's frames run the animation).
        float[] d = dots(s.header);
        // Refreshing keeps the spread of the full pull, while at least one dot has shrunk below
        // its resting radius.
        assertTrue(Arrays.toString(d), d[0] == full && Math.min(d[1], Math.min(d[2], d[3])) < rest);

        s.ptr.refreshComplete();
        // 1000 ms covers the 350 ms minimum loading time plus the 350 ms close set in onCreate.
        pass(1000);
        assertFalse(s.ptr.isRefreshing());
        assertNull(s.header.getAnimation());
        // A bottom of 0 means the header has scrolled fully back out of view.
        assertEquals(0, s.header.getBottom());
        d = dots(s.header);
        assertTrue(Arrays.toString(d), d[1] == rest && d[2] == rest && d[3] == rest);
    }
}
