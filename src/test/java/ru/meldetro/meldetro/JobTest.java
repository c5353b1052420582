/*
 * Base class for the Robolectric job tests. A fresh BackendServer starts before each test and
 * stops after it, and the helpers reach the application and its PreferencesStore, sign in, launch
 * screens and read the Intents they start. Main-looper work runs only when the shadow looper's
 * clock is advanced. waitFor and pass do that in 100 ms steps with short real sleeps between them,
 * so background requests to the server can finish. count reads the server's request log, which
 * assertPollsOnlyWhileResumed uses to check that polling follows the screen's pause and resume.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ru.meldetro.backend.BackendServer;
import ru.meldetro.library.PreferencesStore;

/**
 * Base of the job tests: the backend stand-in runs on a loopback port for each test, and the app
 * runs as it joins itself (Meldetro as the application, screens started by the Intents it sends).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected BackendServer server;

    @Before
    public void startServer() {
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Meldetro app() {
        return (Meldetro) RuntimeEnvironment.getApplication();
    }

    protected static PreferencesStore prefs() {
        return new PreferencesStore(app());
    }

    /** Signs the phone in on the server and stores the credentials as sign-in does; returns {authId, authKey}. */
    protected String[] signIn(String phone) throws Exception {
        String[] auth = server.signIn(phone);
        prefs().putSetting("authId", auth[0]);
        prefs().putSetting("authKey", auth[1]);
        return auth;
    }

    /** Runs the main looper, its clock 5 times faster than real time, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 30 s of real time, not of looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round moves looper time 100 ms against 20 ms of real sleep, which gives the 5x
            // rate. A 5 s timer in the app needs 50 rounds, about 1 s of real time plus the
            // condition checks.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the given time pass on the main looper, with real time for background requests. */
    protected static void pass(long millis) {
        // Advances in 100 ms steps, rounding up: pass(250) moves 300 ms and pass(0) does nothing.
        // With only 5 ms of real sleep per step, pass(20000) takes about 1 s of real time.
        for (long t = 0; t < millis; t += 100) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the main looper until the view shows a loaded picture of the stand-in PNG's size. The
     * test needs native graphics: the legacy mode gives every file, even a missing one, a blank
     * 100x100 bitmap.
     */
    protected static void waitForPicture(String what, ImageView image, int width, int height) {
        waitFor(what, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == height);
    }

    /**
     * Pauses the screen once the server has its polls of the tasks (they start firstDelay after a
     * resume) and before their replies are handled: no more polls while it is paused, and polling
     * comes back on resume.
     */
    protected void assertPollsOnlyWhileResumed(ActivityController<?> screen, long firstDelay, String... tasks) throws Exception {
        // Pausing then resuming restarts the polling, so the first polls come firstDelay after
        // this.
        screen.pause().resume();
        int[] before = new int[tasks.length];
        for (int i = 0; i < tasks.length; i++) before[i] = count(tasks[i]);
        // Running the looper for firstDelay fires the timers that send the polls. The loop below
        // then waits in real time until the server has logged each one.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(firstDelay));
        for (int i = 0; i < tasks.length; i++) {
            long end = System.currentTimeMillis() + 10000;
            while (count(tasks[i]) == before[i]) {
                assertTrue("timed out waiting for " + tasks[i], System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
        // This is a real sleep only: the replies can arrive, but the main looper is not run, so
        // they are still unhandled when the screen pauses.
        Thread.sleep(300);
        screen.pause();
        pass(20000);
        // Twenty seconds of looper time while paused must add no poll beyond the one already
        // counted, so each count is exactly before + 1.
        for (int i = 0; i < tasks.length; i++) assertEquals(tasks[i] + " while paused", before[i] + 1, count(tasks[i]));
        screen.resume();
        for (int i = 0; i < tasks.length; i++) {
            String task = tasks[i];
            int paused = before[i] + 1;
            // After the resume, each task needs at least one more request within waitFor's limit.
            waitFor(task + " after the resume", () -> count(task) > paused);
        }
    }

    /** How many requests of the task the server has had. */
    protected int count(String task) {
        int n = 0;
        // Matching the task plus '?' keeps a task from being counted under another task that
        // merely starts with its name. A request with no query is never counted.
        for (String r : server.requests()) if (r.startsWith(task + "?")) n++;
        return n;
    }

    /** Starts a screen with the given Intent, as the system would. */
    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the screen is returned
        // fully started.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen the app started, or null. */
    protected static Intent nextStarted(Activity from) {
        // getNextStartedActivity removes the Intent it returns, so repeated calls walk through the
        // started screens in order, and none is seen twice.
        return Shadows.shadowOf(from).getNextStartedActivity();
    }
}
