package com.valrovo.video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovo.video.data.DBHelper;
import com.valrovo.video.ui.NetworkChangeDialog;
import com.valrovo.video.util.CheckVersionUtil;
import com.valrovo.video.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared set-up for the app's tests: the in-process stub server, the static state that outlives a
 * test in Robolectric's sandbox, and waiting for replies that land from background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        System.clearProperty("umeng.account");
        setStatic(DBHelper.class, "dbHelper", null);
        setStatic(PreferenceHelper.class, "mContext", null);
        setStatic(HomeFragment.class, "menuKeys", null);
        setStatic(HomeFragment.class, "menuValues", null);
        setStatic(HomeFragment.class, "currMenuIndex", 0);
        CheckVersionUtil.appVersionInfo = null;
        NetworkChangeDialog.isContinue = false;
        // Windows start out of touch mode, where lists keep a keyboard selection and scroll to it;
        // a finger's taps put a phone in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /** Each graphics mode has its own sandbox and its own server, so the ports are freed after every test. */
    @After
    public void drainLooperAndStopServer() {
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, letting background replies land, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what was posted with a delay. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the launcher and follows it to the main screen with the home feed loaded. */
    protected MainActivity startApp() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil("the splash to move on", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        waitUntil("the version check", () -> CheckVersionUtil.appVersionInfo != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        return main.get();
    }

    /** The texts of every visible TextView with this id under the root. */
    protected static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, out);
            }
        }
    }
}
