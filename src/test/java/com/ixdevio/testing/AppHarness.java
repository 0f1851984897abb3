package com.ixdevio.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.IxdevioApplication;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against a fresh replacement server on a free port: the app's
 * server setting points at it. Helpers wait for the app's network replies and follow it from
 * screen to screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected StubServer server;
    protected Application app;

    public interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        AppState.reset();
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(IxdevioApplication.SERVER_URL_PREF, server.getBaseUrl()).commit();
        // as the app does at its start: the server address from its setting
        PassportServer.setServerString(((BaseApplication) app).getServerString());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s. The app's clock moves on
     * with the wait, so delayed work (e.g. Picasso's batched deliveries) comes due.
     */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * A user on the server who is logged in on the app, through the app's own sign-in (POST
     * /login, then SignInResultHandler). Returns the uuid.
     */
    protected String logIn(String userName) throws Exception {
        String uuid = server.addUser(userName, "secret", userName + "@example.com", "Name of " + userName);
        PassportServer.ServerLoginer loginer = new PassportServer(app).getServerLoginer(userName, "secret");
        loginer.login();
        assertEquals(true, new SignInResultHandler(loginer).handleResult(null));
        return uuid;
    }

    /**
     * Creates and shows an activity as Android would on its intent.
     */
    public static <T extends Activity> T show(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The next activity the app started (after waiting for it), created and shown.
     */
    public static <T extends Activity> T next(Class<T> expected) throws Exception {
        return show(expected, nextStarted(expected));
    }

    /**
     * The intent of the activity the app started last, after waiting until it is one of the
     * expected class (an earlier start, e.g. of a picker, may still be on the record).
     */
    public static Intent nextStarted(final Class<? extends Activity> expected) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return started[0] != null && started[0].getComponent() != null
                        && expected.getName().equals(started[0].getComponent().getClassName());
            }
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void waitForFinish(final Activity activity) throws Exception {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Waits until the dialog shown last holds the text.
     */
    public static void waitForDialog(final String text) throws Exception {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return dialogTexts().contains(text);
            }
        });
    }

    /**
     * Taps the OK (positive) button of the alert shown last.
     */
    public static void pressDialogOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts of the dialog shown last, if it still shows.
     */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<String>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /**
     * Waits until the activity's screen shows the text.
     */
    public static void waitForText(final Activity activity, final String text) throws Exception {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return visibleTexts(activity).contains(text);
            }
        });
    }

    /**
     * The texts of the views shown on the activity's screen, in order.
     */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The shown views of the class on the activity's screen, in order.
     */
    public static <T extends View> List<T> viewsOf(Activity activity, Class<T> cls) {
        return viewsOf(activity.getWindow().getDecorView(), cls);
    }

    public static <T extends View> List<T> viewsOf(View root, Class<T> cls) {
        List<View> all = new ArrayList<View>();
        collectViews(root, all);
        List<T> found = new ArrayList<T>();
        for (View view : all) {
            if (cls.isInstance(view)) found.add(cls.cast(view));
        }
        return found;
    }

    /**
     * Clicks the shown view with this text, or the nearest clickable view holding it.
     */
    public static void clickText(Activity activity, String text) {
        for (TextView view : viewsOf(activity, TextView.class)) {
            if (text.equals(view.getText().toString())) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                target.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no view shows " + text + " in " + visibleTexts(activity));
    }

    /**
     * Runs the next service the app started, as Android does: an IntentService works on its own
     * thread.
     */
    public static void runStartedService(Class<? extends Service> expected) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Robolectric.buildService(expected, started).create().startCommand(0, 1);
    }

    /**
     * The user comes back to the activity after the screen on top of it closed: it is stopped and
     * started again, as Android does.
     */
    public static void returnTo(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectViews(View view, List<View> views) {
        if (!view.isShown()) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /**
     * What a pull on the swipe-to-refresh layout does at its end: its listener runs.
     */
    public static void pullToRefresh(View swipeRefreshLayout) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefreshLayout)).onRefresh();
    }

    /**
     * The app's shared state from an earlier test, which Robolectric keeps in static fields.
     */
    static class AppState {
        static void reset() throws Exception {
            for (String singleton : new String[] {"com.ixdevio.model.node.NodeStore", "com.ixdevio.model.UuidListList",
                    "com.ixdevio.model.ActivityItemListsStore", "com.ixdevio.model.IxdevioCollectionsStore",
                    "com.ixdevio.model.IxdevioCategoriesStore", "com.ixdevio.stuff_from_passport_lib.model.UserStore",
                    "com.ixdevio.util.PushNotificationPacketsStore"}) {
                java.lang.reflect.Field instance = Class.forName(singleton).getDeclaredField("_instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            com.ixdevio.stuff_from_passport_lib.api.PassportUser.setLoggedInUserUuid(null);
            // screens of earlier tests stay alive: they hear neither this test's events nor its
            // local broadcasts
            java.lang.reflect.Field bus = com.ixdevio.stuff_from_passport_lib.util.VolleyBall.class.getDeclaredField("bus");
            bus.setAccessible(true);
            bus.set(com.ixdevio.stuff_from_passport_lib.util.VolleyBall.getInstance(), new com.squareup.otto.Bus(com.squareup.otto.ThreadEnforcer.ANY));
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            // no screen of an earlier test counts as started, so the app goes to the background
            // when the screens of this test stop
            java.lang.reflect.Field started = Class.forName("com.ixdevio.activity.bases.ScreenFrame").getDeclaredField("startedScreens");
            started.setAccessible(true);
            started.set(null, 0);
            // the file provider keeps the folders of the first test's app in a static cache
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            if (CookieHandler.getDefault() instanceof CookieManager) {
                ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
            }
        }
    }
}
