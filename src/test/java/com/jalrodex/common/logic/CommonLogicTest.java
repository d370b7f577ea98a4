/*
 * Robolectric tests for the paged grid with its dot indicator (GridPage, PointView), the
 * background Runner and the swipe detection of TouchHandler. OwnerPages splits eight owner ids
 * into GridPages of 3 x 2 cells inside a ViewPager, and a page listener keeps a PointView dot
 * checked in step with the pager. The grid tests click cells and read picked; the Runner tests
 * queue Executors and wait for UINotifyListener callbacks. The swipe tests send a DOWN and an UP
 * event to a grid cell and read the direction list of a TouchHandler subclass.
 */
package com.jalrodex.common.logic;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.common.logic.callback.Executor;
import com.jalrodex.common.logic.callback.UINotifyListener;
import com.jalrodex.common.logic.listener.TouchHandler;
import com.jalrodex.common.logic.listener.WrapTouchHandler;
import com.jalrodex.common.ui.view.GridPage;
import com.jalrodex.common.ui.view.PointView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36 GridPage with PointView; J37 Runner, TouchHandler. */
public class CommonLogicTest extends AppTest {

    /** A caller's paged grid: 3 x 2 items a page, the indicator follows the pager. */
    public static class OwnerPages extends AppCompatActivity {
        /**
         * Owner ids in the order their cells were clicked.
         */
        final List<String> picked = new ArrayList<>();
        final List<GridPage> pages = new ArrayList<>();
        ViewPager pager;
        PointView points;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final List<String> owners = Arrays.asList("u2001", "u2002", "u2003", "u2004", "u2005", "u2006", "u2007", "u2008");
            // One page per started block of six: with eight owners p = 0 (0 < 8) and p = 1 (6 < 8)
            // make pages, and p = 2 (12 ≥ 8) stops the loop, so there are two pages.
            for (int p = 0; p * 6 < owners.size(); p++) {
                GridPage page = new GridPage(this);
                page.setGrid(3, 2);
                final int first = p * 6;
                // The min keeps the last page in range: on page 1, first = 6 and min(12, 8) = 8,
                // so it holds u2007 and u2008.
                for (String owner : owners.subList(first, Math.min(first + 6, owners.size()))) {
                    page.addItemView(label(this, owner));
                }
                // The listener's position is counted within the page, so first is added back: page
                // 1, position 1 gives index 7, which is u2008.
                page.setOnItemClickListener((view, position) -> picked.add(owners.get(first + position)));
                pages.add(page);
            }
            pager = new ViewPager(this);
            pager.setAdapter(new PagerAdapter() {
                public int getCount() {
                    return pages.size();
                }

                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                // Pages are built up front; this adds the page to the container and returns the
                // page itself as the key, which isViewFromObject matches by identity.
                public Object instantiateItem(ViewGroup container, int position) {
                    container.addView(pages.get(position));
                    return pages.get(position);
                }

                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            points = new PointView(this);
            points.setPointDrawable(R.drawable.bg_red_dot);
            // One dot per page, with dot 0 checked to match the pager's first page.
            points.setCount(pages.size());
            points.setCurrentItem(0);
            // Moves the checked dot whenever the pager selects a page, including calls to
            // setCurrentItem.
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    points.setCurrentItem(position);
                }
            });
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            // A height of 0 with weight 1 lets the pager fill the space left over after the dot
            // row.
            root.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1));
            root.addView(points);
            setContentView(root);
        }

        /**
         * Each dot is a RadioButton child of the PointView, so a dot counts as current when it is
         * checked.
         */
        boolean checked(int point) {
            return ((RadioButton) points.getChildAt(point)).isChecked();
        }
    }

    /**
     * Records each swipe direction that TouchHandler reports, for gestures at least minDistance
     * long.
     */
    static class Swipes extends TouchHandler {
        final List<String> moves = new ArrayList<>();

        Swipes(int minDistance) {
            super(minDistance);
        }

        protected void moveDown() { moves.add("down"); }

        protected void moveUp() { moves.add("up"); }

        protected void moveLeft() { moves.add("left"); }

        protected void moveRight() { moves.add("right"); }
    }

    static TextView label(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        return label;
    }

    /** A grid cell: a clickable view on screen. */
    private static ViewGroup cell(GridPage page, int row, int column) {
        // A page's children are its rows and a row's children are its cells, so this returns the
        // cell at the given row and column.
        return (ViewGroup) ((ViewGroup) page.getChildAt(row)).getChildAt(column);
    }

    @Test
    public void j36GridPagesWithPointIndicator() {
        OwnerPages s = Robolectric.buildActivity(OwnerPages.class).setup().get();
        // Two dots for two pages.
        assertEquals(2, s.points.getChildCount());
        assertTrue(s.checked(0));
        assertEquals(Arrays.asList("u2001", "u2002", "u2003", "u2004", "u2005", "u2006"), visibleTexts(s.pages.get(0)));
        assertEquals(Arrays.asList("u2007", "u2008"), visibleTexts(s.pages.get(1)));
        // Row by row: the fifth item sits in row 1, column 1.
        assertEquals(Arrays.asList("u2005"), visibleTexts(cell(s.pages.get(0), 1, 1)));

        s.pager.setCurrentItem(1);
        assertTrue(s.checked(1));
        assertFalse(s.checked(0));
        // Page 1, row 0, column 1 is position 1 on that page, so the click picks u2008.
        cell(s.pages.get(1), 0, 1).performClick();
        s.pager.setCurrentItem(0);
        assertTrue(s.checked(0));
        assertFalse(s.checked(1));
        // Position 0 on page 0 picks u2001, after u2008.
        cell(s.pages.get(0), 0, 0).performClick();
        assertEquals(Arrays.asList("u2008", "u2001"), s.picked);
    }

    /** Items past the cells are dropped; a grid of zero is ignored, a new grid drops the items; out-of-range points are ignored. */
    @Test
    public void gridAndPointLimits() {
        OwnerPages s = Robolectric.buildActivity(OwnerPages.class).setup().get();
        GridPage page = new GridPage(s);
        // The tests show the first argument acts as columns and the second as rows: 2 x 1 gives
        // two cells, so the third item, c, is dropped.
        page.setGrid(2, 1);
        for (String owner : Arrays.asList("a", "b", "c")) {
            page.addItemView(label(s, owner));
        }
        assertEquals(Arrays.asList("a", "b"), visibleTexts(page));
        // A grid with a zero dimension is ignored: the items stay as they were.
        page.setGrid(0, 3);
        assertEquals(Arrays.asList("a", "b"), visibleTexts(page));
        // A new grid rebuilds the rows, three here, and drops the old items.
        page.setGrid(1, 3);
        assertEquals(3, page.getChildCount());
        assertEquals(Collections.emptyList(), visibleTexts(page));

        // Index 1 is valid and gets checked; 2 and -1 fall outside the two dots and are ignored,
        // so dot 1 stays checked.
        s.points.setCurrentItem(1);
        s.points.setCurrentItem(2);
        s.points.setCurrentItem(-1);
        assertTrue(s.checked(1));
        // A count of zero removes every dot.
        s.points.setCount(0);
        assertEquals(0, s.points.getChildCount());
        // Points made before a drawable is chosen.
        PointView plain = new PointView(s);
        plain.setCount(2);
        assertEquals(2, plain.getChildCount());
    }

    /**
     * Runner is reached through its shared instance; every test here queues work on the same
     * object.
     */
    private static com.jalrodex.common.logic.callback.Runner runner() {
        return com.jalrodex.common.logic.callback.Runner.getInstance();
    }

    @Test
    public void j37RunnerWorksOffMainAndReportsOnMain() {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final Thread main = Looper.getMainLooper().getThread();
        // The empty id makes execute throw, so the third task takes the failure path.
        for (final String owner : Arrays.asList("u2001", "u2002", "")) {
            runner().run(new Executor<String>() {
                public String execute() {
                    if (owner.isEmpty()) {
                        throw new IllegalArgumentException("no owner");
                    }
                    // Adds " on main" only if execute runs on the main thread; the expected
                    // "orders of u2001true" shows it ran on another thread, while onPostExecute
                    // ran on main.
                    return "orders of " + owner + (Thread.currentThread() == main ? " on main" : "");
                }
            }, new UINotifyListener<String>() {
                public void onPreExecute() {
                    events.add("pre " + owner + (Thread.currentThread() == main));
                }

                public void onPostExecute(String result) {
                    events.add(result + (Thread.currentThread() == main));
                }

                public void onFailed(Object result) {
                    // onFailed receives the exception that execute threw, so its message reaches
                    // the list.
                    events.add(((Throwable) result).getMessage() + (Thread.currentThread() == main));
                }
            });
        }
        // Six events: one onPreExecute, and one result or failure, for each of the three tasks.
        waitFor("three results", () -> events.size() == 6);
        // Only the order within each task is checked; the three tasks may finish in any order.
        assertTrue(events.indexOf("pre u2001true") < events.indexOf("orders of u2001true"));
        assertTrue(events.indexOf("pre u2002true") < events.indexOf("orders of u2002true"));
        assertTrue(events.indexOf("pre true") < events.indexOf("no ownertrue"));
    }

    /** An Error thrown by the executor and a null result are failures, not results. */
    @Test
    public void runnerTreatsErrorAndNullAsFailure() {
        final List<Object> failed = new ArrayList<>();
        final List<Object> posted = new ArrayList<>();
        UINotifyListener<Object> listener = new UINotifyListener<Object>() {
            public void onPostExecute(Object result) {
                posted.add(result);
            }

            public void onFailed(Object result) {
                failed.add(result);
            }
        };
        // An Error, not just an Exception, is passed to onFailed instead of escaping.
        runner().run(new Executor<Object>() {
            public Object execute() {
                throw new OutOfMemoryError("too many owners");
            }
        }, listener);
        // A null result counts as a failure: onFailed(null) is called, not onPostExecute.
        runner().run(new Executor<Object>() {
            public Object execute() {
                return null;
            }
        }, listener);
        waitFor("two failures", () -> failed.size() == 2);
        assertTrue(failed.contains(null));
        // The two failures may arrive in either order, so this checks whichever entry is not the
        // null.
        assertTrue(failed.get(failed.get(0) == null ? 1 : 0) instanceof OutOfMemoryError);
        assertTrue(posted.isEmpty());
    }

    /**
     * A DOWN and an UP 50 ms apart with no MOVE between them, then an idle of the main looper so
     * posted work, such as a click, runs before the asserts.
     */
    private static void swipe(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j37TouchHandlerReportsOneSwipePerGesture() {
        OwnerPages s = Robolectric.buildActivity(OwnerPages.class).setup().get();
        View button = cell(s.pages.get(0), 0, 0);
        // With a threshold of 15: (100,100)→(70,110) has dx -30, giving left; dx +50 gives right;
        // dy -60 gives up; dy +15, exactly the threshold, gives down.
        Swipes swipes = new Swipes(15);
        button.setOnTouchListener(swipes);
        swipe(button, 100, 100, 70, 110);
        swipe(button, 10, 20, 60, 30);
        swipe(button, 50, 80, 55, 20);
        swipe(button, 50, 20, 50, 35);
        assertEquals(Arrays.asList("left", "right", "up", "down"), swipes.moves);
        // None of the four swipes was also taken as a click.
        assertEquals(0, s.picked.size());
        // A move below the threshold is a tap: no swipe, the click goes through.
        swipe(button, 20, 20, 30, 25);
        assertEquals(4, swipes.moves.size());
        assertEquals(Arrays.asList("u2001"), s.picked);
    }

    /** The threshold is a minimum on either axis (truncated to whole pixels); WrapTouchHandler keeps 15. */
    @Test
    public void swipeThresholds() {
        View button = cell(Robolectric.buildActivity(OwnerPages.class).setup().get().pages.get(0), 0, 0);
        Swipes wide = new Swipes(40);
        button.setOnTouchListener(wide);
        // dx -39 and dy 20 are both under 40, so nothing is reported; moving the end to x = 60
        // makes dx -40, which counts, so the threshold is inclusive.
        swipe(button, 100, 100, 61, 120);
        assertEquals(0, wide.moves.size());
        swipe(button, 100, 100, 60, 120);
        assertEquals(Arrays.asList("left"), wide.moves);

        final List<String> ups = new ArrayList<>();
        // WrapTouchHandler is built without a distance; the checks below show it uses 15.
        button.setOnTouchListener(new WrapTouchHandler() {
            @Override
            protected void moveUp() {
                ups.add("up");
            }
        });
        // dy -14.5 gives no swipe, since the distance is truncated to 14; dy -15 gives up. The dx
        // 20 swipe that follows would be a right move, but only moveUp is overridden.
        swipe(button, 20, 30, 20, 15.5f);
        assertEquals(0, ups.size());
        swipe(button, 20, 30, 20, 15);
        swipe(button, 20, 30, 40, 30);
        assertEquals(Arrays.asList("up"), ups);
    }
}
