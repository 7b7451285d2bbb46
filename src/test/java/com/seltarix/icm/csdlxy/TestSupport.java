package com.seltarix.icm.csdlxy;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: the in-process stand-in, and waiting on the main looper. */
public class TestSupport {

    /** Starts the stand-in on a free port and points the app at it (call after the app is created). */
    public static StandInServer startServer() throws Exception {
        return startServer(false);
    }

    /** The same, serving https when tls. */
    public static StandInServer startServer(boolean tls) throws Exception {
        StandInServer s = new StandInServer(new File("stubs/server/seed")).start(0, tls);
        HBApplication.URL = s.url();
        HBApplication.REQURL = s.url() + "/app/";
        return s;
    }

    /** Lets network replies arrive and the app's clock run, 20 ms a step, until done holds (10 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The next screen the app started, past the system's permission dialogs; null if none. */
    public static Intent nextStarted() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && next.getComponent() == null) {
        }
        return next;
    }

    /** Waits until the app starts a screen of class cls. */
    public static void waitForStart(final Class<?> cls) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = nextStarted();
                return next != null && next.getComponent().getClassName().equals(cls.getName());
            }
        });
    }

    /** Waits until the latest toast reads text. */
    public static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
