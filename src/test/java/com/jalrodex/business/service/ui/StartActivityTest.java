package com.jalrodex.business.service.ui;

import android.net.ConnectivityManager;

import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.ui.main.MainActivity;
import com.jalrodex.business.service.utils.thread.CoreManager;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher's StartActivity routes by login state and network. */
public class StartActivityTest extends AppTest {

    /** The app's worker thread outlives the test: its queued work (the update check) runs while the app is up. */
    @After
    public void drainWorkerThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CoreManager.getWorkThread().postToWorker(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    @Test
    public void appStartWithoutWorkerOpensLogin() {
        assertTrue(launch() instanceof StartActivity);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void appStartWithConfirmedWorkerOpensMain() {
        signIn();
        launch();
        MainActivity main = follow(MainActivity.class);
        assertFalse(main.getIntent().getBooleanExtra("extra_offline", false));
    }

    @Test
    public void appStartOfflineOpensMainOffline() {
        signIn();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        MainActivity main = follow(MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("extra_offline", false));
        assertTrue(UserManager.getInstance().isLogin());
    }
}
