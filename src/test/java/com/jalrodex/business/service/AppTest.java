package com.jalrodex.business.service;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrodex.business.service.managers.DbManager;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.managers.ShareLocationManager;
import com.jalrodex.business.service.managers.SoundPoolManager;
import com.jalrodex.business.service.managers.TokenManager;
import com.jalrodex.business.service.managers.UserManager;
import com.jalrodex.business.service.managers.VoicePlayListener;
import com.jalrodex.business.service.managers.call.VoiceCallManager;
import com.jalrodex.business.service.io.network.TripLogicManager;
import com.jalrodex.business.service.models.ChatAnim;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.receiver.NetworkReceiver;
import com.jalrodex.business.service.utils.NotificationUtil;
import com.jalrodex.business.service.utils.PromptToneUtil;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.im.HXSDKHelper;
import com.jalrodex.business.service.utils.thread.CoreManager;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.ui.annotation.common.ViewCache;
import com.jalrodex.common.utils.Utils;
import com.litesuits.http.LiteHttp;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would inside Robolectric: ServiceApp from the manifest, the backend
 * stand-in on 127.0.0.1 (the env_tes host points there through stubs/hosts), activities started
 * from the intents the app builds.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
    private static final Random RANDOM = new Random();
    protected BackendServer server;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // NotificationUtil takes its manager once per class load; a new test is a new process.
        Field manager = NotificationUtil.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Robolectric gives each test a new Application in the same JVM: once the application is torn
     * down, the app's singletons are cleared as a new process would have them.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /** The sandbox whose copy of the backend holds the ports (another graphics mode is another sandbox). */
        private static ClassLoader serving;

        /** The backend is up before the application's start fetches its token. */
        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
            if (serving != null && serving != loader) {
                serving.loadClass(BackendServer.class.getName()).getMethod("stop").invoke(null);
            }
            serving = loader;
            loader.loadClass(BackendServer.class.getName()).getMethod("start").invoke(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }

        @Override
        protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
            super.afterTest(method, bootstrappedMethod);
            try {
                bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppTest.class.getName())
                        .getMethod("endProcess").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The app's worker thread and HTTP requests outlive the test: their queued work (e.g. the update
     * check) and replies are let run while the app is up, not in the next test's process.
     */
    @After
    public void drainBackgroundWork() throws Exception {
        settle();
    }

    /**
     * Lets the app's background work (its worker thread, HTTP requests) finish and the results it
     * posts run on the main looper. A reply may hand work on to the worker thread, and a request
     * handed to a pool thread shows as active only once that thread runs, so rounds go on until
     * two in a row see no request finish.
     */
    protected static void settle() throws Exception {
        Field executor = LiteHttp.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ThreadPoolExecutor http = (ThreadPoolExecutor) executor.get(null);
        long finished = -1, end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 2; ) {
            assertTrue("background work went on for 15 s", System.currentTimeMillis() < end);
            drainWorker();
            waitFor("HTTP replies", () -> http.getActiveCount() == 0 && http.getQueue().isEmpty());
            Thread.sleep(20);
            quiet = http.getCompletedTaskCount() == finished && http.getActiveCount() == 0 ? quiet + 1 : 0;
            finished = http.getCompletedTaskCount();
        }
    }

    /** Lets the app's worker thread finish the work queued on it so far. */
    protected static void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CoreManager.getWorkThread().postToWorker(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    public static void endProcess() throws Exception {
        TokenManager.getInstance().onDestroy();
        ViewCache.clear();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Class<?>[] singletons = {UserManager.class, TokenManager.class, MessageManager.class,
                ShareLocationManager.class, DbManager.class, VoiceCallManager.class, HXSDKHelper.class,
                SoundPoolManager.class, TripLogicManager.class, ChatAnim.class, NetworkReceiver.class,
                PromptToneUtil.class, VoicePlayListener.class, ServiceUtils.class};
        for (Class<?> c : singletons) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == long.class ? (Object) 0L : null);
                }
            }
        }
    }

    /** Lets the main looper run until the condition holds (background work posts its results there). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity the manifest names, as the launcher would. */
    protected Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    protected Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app started (startActivity from an activity, service or receiver). */
    protected Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return intent;
    }

    /** Waits for the app to start an activity of the given class, and starts it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> cls) {
        final Intent[] found = new Intent[1];
        waitFor("start of " + cls.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return (T) start(found[0]);
    }

    protected static String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the visible TextViews (and hints of empty fields) under a view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    protected static String newPhone() {
        return "139" + String.format("%08d", RANDOM.nextInt(100000000));
    }

    /** Registers a worker on the backend as the register screen does (sendmsg, then register). */
    protected JsonObject registerWorker(String phone, String password) {
        String vin = post("/worker/sendmsg?phone=" + phone).get("vin").getAsString();
        return post("/worker/register?phone=" + phone + "&password=" + password + "&vin=" + vin)
                .getAsJsonObject("worker");
    }

    protected static JsonObject post(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.MAIN_PORT + path).openConnection();
            c.setRequestMethod("POST");
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A registered worker logged in through the app's own login and IM sign-in, as
     * LoginActivity and StartActivity do it, without driving those screens.
     */
    protected Worker signIn() {
        return signIn(newPhone());
    }

    protected Worker signIn(String phone) {
        registerWorker(phone, "secret1");
        final Worker[] worker = new Worker[1];
        UserManager.getInstance().login(phone, Utils.getMD5("secret1"), new ICallback<Worker>() {
            @Override
            public void onSuccess(Worker data) {
                worker[0] = data;
            }

            @Override
            public void onFailed(int errorCode, String message) {
                fail(message);
            }
        });
        waitFor("login", () -> worker[0] != null);
        HXSDKHelper.getInstance().init(app);
        HXSDKHelper.getInstance().login(worker[0], null);
        return worker[0];
    }
}
