/*
 * Robolectric tests that launch the app and check which screen the start screen opens next. With
 * nobody signed in it opens login. With a signed-in worker it opens the main screen, whose offline
 * extra is set only when no active network is reported.
 */
package com.jalrodex.business.service.ui;

import android.net.ConnectivityManager;

import com.jalrodex.business.service.AppTest;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.ui.main.MainActivity;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher's StartActivity routes by login state and network. */
public class StartActivityTest extends AppTest {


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
        // A null active network is what makes the start screen open the main screen in offline
        // mode, and the sign-in must survive it.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        MainActivity main = follow(MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("extra_offline", false));
        assertTrue(UserManager.getInstance().isLogin());
    }
}
