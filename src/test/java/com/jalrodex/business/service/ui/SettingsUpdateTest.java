/*
 * Exercises the settings screen, the version check and the two download flows, app update and hot
 * patch, with the test itself doing the download manager's work. playDownload fetches the
 * requested URL into the requested file and broadcasts completion. startUpdateService and
 * startPatchService build the services from the intents the app really started. The main looper is
 * idled after every click and moved forward by set amounts, so delayed steps such as the version
 * check's one-second wait run on demand. Individual tests change the backend's version values, and
 * restoreBackend resets them after each test.
 */
package com.jalrodex.business.service.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.service.UpdateService;
import com.jalrodex.business.service.service.UpgradePatchService;
import com.jalrodex.business.service.ui.appointment.AppointmentListActivity;
import com.jalrodex.business.service.ui.main.MainActivity;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.StringUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 settings, J9 app update, J10 hot patch, J13 push history. */
@Config(shadows = SettingsUpdateTest.LegacyStorageRequest.class)
public class SettingsUpdateTest extends AppTest {

    /**
     * DownloadManager.Request as Android runs it for this app: an app targeting below Q (this one
     * targets 22) keeps legacy external storage, so the public directory (external storage + dirType,
     * as Environment builds it) is simply created. Robolectric's ShadowRequest applies the Q+
     * standard-directory rule by SDK level instead, and resolves "/download/" to the host's root.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The Request this shadow belongs to, returned so that calls can be chained as on the real
         * class.
         */
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The directory is created if missing; the assertion fails the test if it neither
            // exists nor can be made.
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            assertTrue(dir.isDirectory() || dir.mkdirs());
            // Records dir plus subPath as the request's destination, which playDownload later
            // reads to know where to write.
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /**
     * Runs after every test, failed ones too, so a changed version, force flag or patch version
     * never carries into the next test.
     */
    @After
    public void restoreBackend() {
        // The stand-in outlives the test: back to app-version.json's values.
        server.setLatestVersionCode(42);
        server.setForceUpdate(false);
        server.setLatestPatchVersion(1);
    }

    @Test
    public void settings() {
        SettingActivity settings = openSettings();
        click(settings, R.id.btn_message_list);
        follow(AppointmentListActivity.class);
        click(settings, R.id.btn_message_push_history);
        follow(PushMessageListActivity.class);

        checkVersion(settings);
        // With the backend's default latest version the check reports the app is current and hides
        // the progress dialog.
        waitFor("newest version", () -> app.getString(R.string.is_newest_version).equals(lastToast()));
        assertFalse(progress().isShowing());

        // A higher latest version than the app's makes the same check show the update dialog
        // instead.
        server.setLatestVersionCode(43);
        checkVersion(settings);
        AlertDialog dialog = updateDialog();
        click(dialog, R.id.btn_update);
        // Tapping update closes the dialog and starts UpdateService; startedService also fails if
        // that service is not declared in the manifest.
        assertFalse(dialog.isShowing());
        startedService(UpdateService.class.getName());
    }

    @Test
    public void pushHistory() {
        click(openSettings(), R.id.btn_message_push_history);
        PushMessageListActivity history = follow(PushMessageListActivity.class);
        assertEquals(app.getString(R.string.title_push_message), history.getSupportActionBar().getTitle());
        ListView list = (ListView) history.findViewById(R.id.lv_push_message_list);
        // Nothing has been pushed in a fresh run, so the list is empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void appUpdate() throws Exception {
        server.setLatestVersionCode(43);
        // Opening the main screen runs its own version check, which finds 43 and shows the dialog.
        openMain();
        AlertDialog dialog = updateDialog();
        // Title and notes come from the server's version record.
        assertEquals(app.getString(R.string.title_for_new_version, "Workbench1.1.2"), text(dialog, R.id.tv_update_title));
        assertEquals("Bug fixes and smoother chat.", text(dialog, R.id.tv_update_info));
        click(dialog, R.id.btn_update);
        // Tapping update shows a wait toast at once, before any download.
        assertEquals(app.getString(R.string.wait_for_uploading), lastToast());

        // The service is built from the app's own intent, so its onStartCommand sees the same
        // extras.
        Service service = startUpdateService();
        // The intact download passes the check, so the service launches the installer for the file
        // and stops itself.
        File apk = playDownload(true);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "download/app-43.apk"), apk);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void checkVersionWithoutNetworkSaysSoAndClosesProgress() {
        SettingActivity settings = openSettings();
        // Without an active network the check fails before any request and still hides the
        // progress dialog.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        checkVersion(settings);
        assertEquals(app.getString(R.string.net_not_gelivble), lastToast());
        assertFalse(progress().isShowing());
    }

    @Test
    public void checkVersionWithServerDownSaysSoAndClosesProgress() {
        SettingActivity settings = openSettings();
        // With the backend stopped the request fails; the failure toast arrives asynchronously,
        // hence the wait.
        BackendServer.stop();
        checkVersion(settings);
        waitFor("failure toast", () -> app.getString(R.string.toast_check_version_failed).equals(lastToast()));
        assertFalse(progress().isShowing());
    }

    @Test
    public void forcedUpdateOffersOnlyTheUpdateButtonAndStays() {
        server.setLatestVersionCode(43);
        server.setForceUpdate(true);
        SettingActivity settings = openSettings();
        // Two checks run here, MainActivity's automatic one and the settings button; the second
        // dialog is told apart from the first by identity.
        AlertDialog auto = updateDialog();   // MainActivity's own check, behind the settings screen
        checkVersion(settings);
        waitFor("update dialog of settings", () -> ShadowAlertDialog.getLatestAlertDialog() != auto);
        AlertDialog dialog = updateDialog();
        // In forced mode both the normal update and cancel buttons are hidden, back does not close
        // the dialog, and the force button starts the download while the dialog stays up.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_update).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel_update).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        click(dialog, R.id.btn_force_update);
        assertTrue(dialog.isShowing());
        startedService(UpdateService.class.getName());
    }

    @Test
    public void downloadIsCheckedByIdAndMd5() throws Exception {
        server.setLatestVersionCode(43);
        openMain();
        click(updateDialog(), R.id.btn_update);
        Service service = startUpdateService();
        // Another download's completion is not this one.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // A damaged file fails the MD5 check: no install.
        playDownload(false);
        assertEquals(app.getString(R.string.download_file_error), lastToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cancelledUpdateKeepsTheAutomaticCheckQuietThatDay() throws Exception {
        server.setLatestVersionCode(43);
        openMain();
        AlertDialog dialog = updateDialog();
        click(dialog, R.id.btn_cancel_update);
        assertFalse(dialog.isShowing());
        // Cancelling records today's date, as StringUtil.getDateByYMD formats it, under
        // cancel_date_key.
        assertEquals(StringUtil.getDateByYMD(),
                ServiceUtils.getDefaultSharedPreferences(app).getString("cancel_date_key", ""));
        // A new main screen on the same day shows no dialog: after 1.5 s of real time the latest
        // dialog is still the cancelled one.
        start(new Intent(app, MainActivity.class));
        runFor(Duration.ofMillis(1500));   // the check answered within this time before the cancel
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
    }

    @Test
    public void hotPatch() throws Exception {
        Service service = startPatchService();
        File patch = playDownload(true);
        // The patch service downloads the patch and hands its file path to Tinker's patch service
        // in patch_path_extra.
        Intent tinker = startedService("com.tencent.tinker.lib.service.TinkerPatchService");
        assertEquals(patch.getAbsolutePath(), tinker.getStringExtra("patch_path_extra"));
        assertTrue(patch.getPath().endsWith("tinkerPatch/patch-1.1.1-1.apk"));
        waitFor("service stop", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void patchNotNewerStopsTheService() {
        // With the latest patch version at 0, no download is requested and the service stops
        // itself.
        server.setLatestPatchVersion(0);
        Service service = startPatchService();
        waitFor("service stop", () -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    // --- helpers ---

    private MainActivity openMain() {
        signIn();
        launch();
        return follow(MainActivity.class);
    }

    private SettingActivity openSettings() {
        click(openMain(), R.id.btn_setting);
        return follow(SettingActivity.class);
    }

    private static void click(Activity a, int id) {
        // Compared with a bare performClick, the idle also runs everything the click posted to the
        // main looper before returning.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Clicks "check version" and lets the second the screen waits for pass. */
    private static void checkVersion(SettingActivity settings) {
        // The progress dialog must be up right after the click; the one-second idle then lets the
        // screen's delayed check run.
        click(settings, R.id.btn_setting_check_version);
        assertTrue(progress().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Dialog progress() {
        // Relies on no other dialog having been shown since the check started, so the latest
        // dialog is its progress dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static AlertDialog updateDialog() {
        // Requires the dialog to be showing as well, because a dismissed dialog stays the latest
        // one.
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Unlike idleFor, which moves the looper's clock, this lets real time pass and idles every 10
     * ms, so answers that background threads post to the main looper get handled.
     */
    private static void runFor(Duration d) throws InterruptedException {
        long end = System.currentTimeMillis() + d.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the app to start a service of the given class (earlier ones are passed over). */
    private Intent startedService(String cls) {
        Intent[] found = new Intent[1];
        waitFor("start of " + cls, () -> {
            Intent i;
            // Drains the started-service queue and drops intents for other services; a consumed
            // intent is never seen by a later call.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (cls.equals(i.getComponent().getClassName())) {
                    // Fails the test if the package manager cannot resolve the service from the
                    // manifest.
                    assertNotNull("not in the manifest: " + cls, app.getPackageManager().resolveService(i, 0));
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Starts UpdateService from the intent the app started it with, as Android would. */
    private Service startUpdateService() {
        Intent intent = startedService(UpdateService.class.getName());
        // create then startCommand(0, 1) runs onCreate and onStartCommand with no flags and start
        // id 1.
        return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
    }

    /** MainActivity starts UpgradePatchService; Android creates it. */
    private Service startPatchService() {
        openMain();
        Intent intent = startedService(UpgradePatchService.class.getName());
        // Only onCreate runs here; the patch tests still see the download request or the stop
        // without any onStartCommand.
        return Robolectric.buildService(UpgradePatchService.class, intent).create().get();
    }

    /**
     * DownloadManager's part: fetches the requested URL into the destination the app asked for
     * (damaged if not intact), marks the download complete and announces it.
     */
    private File playDownload(boolean intact) throws Exception {
        ShadowDownloadManager dm = shadowOf(app.getSystemService(DownloadManager.class));
        // The app may enqueue after this call is made, so wait until at least one request exists.
        waitFor("download request", () -> dm.getRequestCount() > 0);
        // Takes the most recent request, using count - 1 as its id.
        long id = dm.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(id));
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        // Fetches the app's requested URL over HTTP into the requested file, replacing any earlier
        // copy.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (!intact) {
            // Appending one byte damages the file while keeping it non-empty.
            Files.write(file.toPath(), new byte[]{1}, java.nio.file.StandardOpenOption.APPEND);
        }
        assertNotEquals(0, file.length());
        // Marked successful before the broadcast, so a status query from the receiver sees a
        // finished download.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling runs the app's receiver for the broadcast before the file is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }
}
