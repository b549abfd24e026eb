/*
 * Gives every Robolectric test a fresh StubServer and helpers for driving the app. Background
 * requests run on real threads, but their UI callbacks run only when the main looper is idled. For
 * that reason, waitFor and the @After drain both alternate idling the looper with short sleeps.
 * follow turns the intent an activity recorded into a live activity, and visibleTexts walks the
 * view tree to list what a user would read. The server is started before each test and stopped
 * only after the AsyncTask pool has emptied.
 */
package com.calvivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in, started on a free port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never compete for a fixed one;
        // subclasses reach it through server.
        server = StubServer.start(0);
    }

    @After
    public void stopServer() {
        // The app's background requests of this test finish against the server first, so that none
        // of them lands in a later test.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The drain gives up after ten seconds instead of failing, so a stuck request cannot hang
        // the suite.
        long end = System.currentTimeMillis() + 10_000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            // Idling runs the results that finishing tasks posted, and those results can queue
            // further tasks, so both the active count and the queue are checked again on every
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the server is still stopped below.
                break;
            }
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds (background tasks finish on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is tested before any idling, so one that already holds returns at once;
        // otherwise the method fails with AssertionError after twenty seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity consumes the recorded intent, so a second follow on the same
        // activity moves to its next start, or fails if there is none.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        try {
            // The class is loaded from the intent's component, so the started intent must name an
            // explicit component.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume with this intent, so the
            // activity sees the extras that were put on it.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a person sees on the activity's screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean secret = text.getTransformationMethod() instanceof PasswordTransformationMethod;
            // A filled field shows its text, but a password field shows a fixed mask instead. An
            // empty field shows its hint in brackets, so an empty field with hint Email gives
            // "[Email]". A field with neither adds nothing.
            String shown = text.getText().length() > 0 ? (secret ? "••••" : text.getText().toString())
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                texts.add(shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are visited depth-first in order, so the list follows the layout's
                // order.
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
