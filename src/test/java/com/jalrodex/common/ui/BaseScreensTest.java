/*
 * Robolectric tests for the base screens: ToolbarActivity page building and fetchData, toasts and
 * the progress dialog shown from any thread, list screens and list fragments filled from another
 * thread, and dialog reuse. offMain runs a call on a new thread and joins it. dialog() idles the
 * main looper before reading the latest dialog, so work posted to the main thread is done before
 * the checks. The inside helper walks a view's parent chain to prove the content sits under the
 * toolbar and base root containers.
 */
package com.jalrodex.common.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.dialog.CustomProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J35: the base screens (BaseActivity, ToolbarActivity, PackActivity, list screens, progress dialog). */
public class BaseScreensTest extends AppTest {

    @ContentView(R.layout.activity_setting)
    public static class SettingsScreen extends ToolbarActivity {
        /**
         * Set only after super.onCreate returns, so fetchedAfterCreate shows whether fetchData ran
         * after onCreate had finished.
         */
        boolean created;
        int fetched;
        boolean fetchedAfterCreate;

        @Override
        protected void setupToolbar() {
            // Runs before the checks; the title "Settings" is the first text the test finds under
            // the base root.
            toolbar.setTitle("Settings");
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            created = true;
        }

        @Override
        protected void fetchData() {
            fetched++;
            fetchedAfterCreate = created;
        }
    }

    public static class Owners extends ListViewActivity<String> {
        @Override
        protected View getView(int position, View convertView, ViewGroup parent, String item) {
            TextView row = new TextView(this);
            row.setText(item);
            return row;
        }
    }

    public static class OwnersPart extends ListViewFragment<String> {
        @Override
        public <T> View getView(int position, View convertView, ViewGroup parent, T item) {
            TextView row = new TextView(getContext());
            row.setText(String.valueOf(item));
            return row;
        }
    }

    public static class Host extends AppCompatActivity {
    }

    /**
     * Runs the call on a new thread and joins it, so the call has returned before the next line;
     * the tests use it to call screen methods from outside the main thread.
     */
    private static void offMain(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    /**
     * getParent returns a ViewParent, so the walk stops at the first parent that is not a View, at
     * the top of the hierarchy.
     */
    private static boolean inside(View view, int ancestorId) {
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (((View) p).getId() == ancestorId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Idles the main looper first, so shows and dismisses posted from another thread have run
     * before the latest dialog is read.
     */
    private static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void j35ToolbarPackAndBaseActivity() throws Exception {
        final SettingsScreen s = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View button = s.findViewById(R.id.btn_message_list);
        // The layout's content sits under the toolbar content container, which in turn sits under
        // the base root.
        assertTrue(inside(button, R.id.toolbar_layout_content));
        assertTrue(inside(button, R.id.base_root_layout));
        assertEquals(Arrays.asList("Settings", "Appointment history", "Push messages", "Check for updates"),
                visibleTexts(s.findViewById(R.id.base_root_layout)));
        // setup() calls fetchData exactly once, and only after onCreate.
        assertEquals(1, s.fetched);
        assertTrue(s.fetchedAfterCreate);

        // Called from another thread, the toast still shows once the call returns.
        offMain(() -> s.showToast("Saved"));
        assertEquals("Saved", lastToast());
        offMain(() -> s.showProgressDialog("Checking…"));
        Dialog d = dialog();
        assertTrue(d instanceof CustomProgressDialog && d.isShowing());
        assertEquals("Checking…", ((TextView) d.findViewById(R.id.tv_message)).getText().toString());
        offMain(() -> s.dismissProgressDialog());
        assertFalse(dialog().isShowing());

        ImageButton home = null;
        // Keeps the last ImageButton child of the toolbar; clicking it finishes the activity
        // without another fetchData.
        for (int i = 0; i < s.toolbar.getChildCount(); i++) {
            if (s.toolbar.getChildAt(i) instanceof ImageButton) {
                home = (ImageButton) s.toolbar.getChildAt(i);
            }
        }
        home.performClick();
        assertTrue(s.isFinishing());
        assertEquals(1, s.fetched);
    }

    @Test
    public void j35ListScreensShowTheirLists() throws Exception {
        final Owners owners = Robolectric.buildActivity(Owners.class).setup().get();
        assertTrue(inside(owners.getListView(), R.id.base_root_layout));
        // Filled from another thread; the rows appear once the update reaches the main thread,
        // which waitFor polls for.
        offMain(() -> owners.updateListData(Arrays.asList("u2001", "u2002")));
        waitFor("rows", () -> owners.getListView().getChildCount() == 2);
        assertEquals(Arrays.asList("u2001", "u2002"), visibleTexts(owners.getListView()));

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        final OwnersPart part = new OwnersPart();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, part).commitNow();
        // The fragment's method is named updateDataList, unlike the activity's updateListData.
        offMain(() -> part.updateDataList(Arrays.asList("u2003", "u2001")));
        waitFor("rows", () -> part.getListView().getChildCount() == 2);
        assertEquals(Arrays.asList("u2003", "u2001"), visibleTexts(part.getListView()));
    }

    /** The dialog is made once: a second show while it shows replaces the message; an empty toast shows nothing. */
    @Test
    public void progressDialogIsReusedAndEmptyToastIsDropped() throws Exception {
        SettingsScreen s = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        s.showProgressDialog("Checking…");
        Dialog first = dialog();
        // A second show while the dialog is showing reuses it and swaps the message for the string
        // resource.
        s.showProgressDialog(R.string.loadmore_loading);
        assertSame(first, dialog());
        assertEquals("Loading…", ((TextView) first.findViewById(R.id.tv_message)).getText().toString());
        s.dismissProgressDialog();
        // After a dismiss, showing again brings back the same dialog instance.
        s.showProgressDialog("Again");
        assertSame(first, dialog());
        assertTrue(first.isShowing());

        // Both an empty and a null message are dropped, so no toast exists afterwards.
        s.showToast("");
        s.showToast(null);
        assertNull(lastToast());
    }

    /** updateListData replaces the rows, addListData appends; getItem is null outside the list. */
    @Test
    public void listDataIsReplacedOrAppended() {
        final Owners owners = Robolectric.buildActivity(Owners.class).setup().get();
        owners.updateListData(Arrays.asList("a", "b", "c"));
        // The second update replaces a, b and c with d, and addListData then appends e and f.
        owners.updateListData(Arrays.asList("d"));
        owners.addListData(Arrays.asList("e", "f"));
        waitFor("rows", () -> owners.getListView().getChildCount() == 3);
        assertEquals(Arrays.asList("d", "e", "f"), visibleTexts(owners.getListView()));
        // Index 3 equals the size, so both it and -1 give null.
        assertNull(owners.getItem(3));
        assertNull(owners.getItem(-1));
    }
}
