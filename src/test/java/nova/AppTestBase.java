package nova;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Shared by the GUI tests of the program: the FX toolkit, started once per JVM, and the main
 * window opened behind the licence check, as {@link MainApp#start} opens it once the check passed.
 */
public abstract class AppTestBase {

    static {
        // The tests' preferences (recent files, stored values) stay out of the user's own.
        if (System.getProperty("java.util.prefs.userRoot") == null)
            System.setProperty("java.util.prefs.userRoot", new File("target/test-prefs").getAbsolutePath());
        // Without this, closing a test's last window would end the toolkit, and later tests could
        // open no more windows.
        Platform.setImplicitExit(false);
    }

    /** Starts the FX toolkit unless another test class already did. */
    public static void startFx() throws InterruptedException {
        CountDownLatch up = new CountDownLatch(1);
        try {
            // startup throws IllegalStateException when the toolkit is already running; the latch
            // is then released at once.
            Platform.startup(up::countDown);
        } catch (IllegalStateException alreadyStarted) {
            up.countDown();
        }
        // Waits at most 20 s for the toolkit to come up.
        up.await(20, TimeUnit.SECONDS);
    }

    /** Runs the code on the FX thread and waits for its result; its exception is rethrown. */
    public static <T> T fx(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // A FX thread blocked for 60 s gives a TimeoutException rather than a hung test.
            return result.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Only an Exception cause is unwrapped; an Error such as AssertionError comes out
            // inside the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Runs the code on the FX thread and waits until it is done. */
    public static void fxRun(Runnable code) throws Exception {
        fx(() -> { code.run(); return null; });
    }

    /**
     * Lets the FX thread work off what is queued (runLater calls) and run a pulse, which lays out
     * and draws what changed: an animation timer's frame starts a pulse, and a call queued from it
     * runs once that pulse is done.
     */
    public static void settle() throws Exception {
        // The runLater calls already queued run in order, so this returns only after all of them.
        fxRun(() -> { });
        CompletableFuture<Void> pulsed = new CompletableFuture<>();
        AnimationTimer frame = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // Stopping in the first frame makes the timer fire exactly once.
                stop();
                // Queued from inside the pulse, this runs after the pulse's layout and drawing are
                // done.
                Platform.runLater(() -> pulsed.complete(null));
            }
        };
        fxRun(frame::start);
        try {
            pulsed.get(20, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new AssertionError("the FX thread ran no pulse (no layout) in 20 s");
        }
    }

    /**
     * Waits, pulse by pulse, until the condition holds on the FX thread, first checked once what
     * is queued has run and been laid out; fails naming the state after 20 s.
     */
    public static void until(String state, Callable<Boolean> condition) throws Exception {
        until(state, 20, condition);
    }

    /** As {@link #until(String, Callable)}, for a state that takes longer (a search of many model runs). */
    public static void until(String state, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            settle();
            // The deadline is checked after each settle, so a slow condition still ends the wait.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not " + state + " after " + seconds + " s");
        } while (!fx(condition));
    }

    /** Opens a main window on a new, empty project, as the program does behind the licence check. */
    public static MainApp openMainWindow() throws Exception {
        startFx();
        MainApp app = new MainApp();
        // The Stage is created and started on the FX thread, as JavaFX requires.
        fxRun(() -> app.startLicensed(new Stage()));
        settle();
        return app;
    }
}
