package nova.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import standin.SignInServer;

/**
 * Shared by the account and update tests: the addresses of the stand-in servers (set as system
 * properties before the classes that read them are loaded), the FX toolkit (started once per JVM),
 * and helpers that find the program's dialogs by title and work their fields and buttons.
 * The tests begin behind the licence check: they open the dialogs as the main window's menu does.
 */
final class AuthTestSupport {

	// A loopback address set from outside (e.g. -Dnova.apiUrl=http://127.0.0.1:8917/) is kept.
	static final int API_PORT = port("nova.apiUrl");
	/**
	 * Static fields and blocks run in textual order. Both ports are read before the static block
	 * below overwrites the properties, so an address given from outside is kept.
	 */
	static final int UPDATE_PORT = port("nova.manifestUrl");
	static final String UPDATE_URL = "http://127.0.0.1:" + UPDATE_PORT + "/";

	private static SignInServer signIn;
	private static boolean fxStarted = false;

	static {
		// Keep the test's preferences (the stored account) out of the user's own.
		if (System.getProperty("java.util.prefs.userRoot") == null)
			System.setProperty("java.util.prefs.userRoot", new File("target/test-prefs").getAbsolutePath());
		// The manifest and the downloads are served from the one address.
		System.setProperty("nova.apiUrl", "http://127.0.0.1:" + API_PORT + "/");
		System.setProperty("nova.manifestUrl", UPDATE_URL);
		System.setProperty("nova.downloadsUrl", UPDATE_URL);
	}

	private AuthTestSupport() {}

	private static int port(String property) {
		Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/")
				.matcher(System.getProperty(property, ""));
		return m.matches() ? Integer.parseInt(m.group(1)) : freePort();
	}

	private static int freePort() {
		// Port 0 lets the system pick a free port. The socket closes on return, leaving the port
		// free for the server to bind.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The sign-in stand-in, started once per JVM at the address the program reads. */
	static synchronized SignInServer signInServer() throws IOException {
		// One server per JVM, shared by every test class that asks.
		if (signIn == null) signIn = new SignInServer(API_PORT);
		return signIn;
	}

	static synchronized void stopSignInServer() {
		if (signIn != null) signIn.stop();
		// Cleared so that a later signInServer starts a new one.
		signIn = null;
	}

	static synchronized void startFX() throws Exception {
		if (fxStarted) return;
		CountDownLatch up = new CountDownLatch(1);
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already up. The
			// catch treats that as started.
			Platform.startup(up::countDown);
		} catch (IllegalStateException alreadyStarted) { // by another test class in this JVM
			up.countDown();
		}
		assertTrue(up.await(30, TimeUnit.SECONDS), "FX toolkit did not start");
		// Otherwise closing the last dialog would end the FX toolkit, and the next test could not
		// show another.
		Platform.setImplicitExit(false);
		fxStarted = true;
	}

	/** Runs on the FX thread and waits for the result. */
	static <T> T fx(Callable<T> code) throws Exception {
		return async(code).get(30, TimeUnit.SECONDS);
	}

	static void fx(Runnable code) throws Exception {
		fx(() -> { code.run(); return null; });
	}

	/** Starts on the FX thread without waiting: for calls that show a dialog and wait for it. */
	static <T> CompletableFuture<T> async(Callable<T> code) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				// Errors thrown on the FX thread, failed assertions included, go into the future,
				// so get() rethrows them on the test thread.
				result.complete(code.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result;
	}

	static List<Stage> showing() throws Exception {
		// Window.getWindows is read on the FX thread. Callers remove from the returned list.
		return fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
				.map(w -> (Stage) w).collect(Collectors.toList()));
	}

	/** Waits for a window with this title to show. */
	static Stage waitFor(String title) throws Exception {
		// Polls every 100 ms for up to 20 s. On timeout the failure lists the titles that do show.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Stage s : showing())
				if (title.equals(s.getTitle())) return s;
			Thread.sleep(100);
		}
		fail("no window \"" + title + "\"; showing: "
				+ showing().stream().map(Stage::getTitle).collect(Collectors.toList()));
		return null;
	}

	static DialogPane pane(Stage dialog) {
		// Dialogs are found by the style class of their DialogPane. A stage that is not a dialog
		// gives null here.
		return (DialogPane) dialog.getScene().getRoot().lookup(".dialog-pane");
	}

	static Button button(Stage dialog, String text) throws Exception {
		return fx(() -> {
			DialogPane pane = pane(dialog);
			for (ButtonType type : pane.getButtonTypes())
				if (type.getText().equals(text)) return (Button) pane.lookupButton(type);
			throw new AssertionError("no button \"" + text + "\" in " + dialog.getTitle());
		});
	}

	static Button button(Stage dialog, ButtonType type) throws Exception {
		return fx(() -> (Button) pane(dialog).lookupButton(type));
	}

	/** Presses an enabled button as a click does; the dialog closes before this returns. */
	static void press(Button button) throws Exception {
		fx(() -> {
			// A click cannot press a disabled button, so a test may not either.
			assertTrue(!button.isDisabled(), "button \"" + button.getText() + "\" is disabled");
			button.fire();
		});
	}

	/** The text field with this prompt text. */
	static TextField field(Stage dialog, String prompt) throws Exception {
		// Fields are told apart by their prompt text; the first match wins.
		return fx(() -> pane(dialog).lookupAll(".text-field").stream()
				.filter(n -> n instanceof TextField && prompt.equals(((TextField) n).getPromptText()))
				.map(n -> (TextField) n).findFirst()
				.orElseThrow(() -> new AssertionError("no field \"" + prompt + "\" in " + dialog.getTitle())));
	}

	static String text(Stage dialog, String prompt) throws Exception {
		TextField f = field(dialog, prompt);
		return fx(() -> f.getText());
	}

	static void type(Stage dialog, String prompt, String text) throws Exception {
		TextField f = field(dialog, prompt);
		fx(() -> f.setText(text));
	}

	/** Closes what a failed test left open (windows not in before), so that the next one starts clean. */
	static void closeNew(List<Stage> before) throws Exception {
		// Up to 20 rounds, 100 ms apart. Closing one dialog can show the next, as the sign-in
		// dialog shows again after an error.
		for (int i = 0; i < 20; i++) {
			List<Stage> open = showing();
			open.removeAll(before);
			if (open.isEmpty()) return;
			fx(() -> open.forEach(Stage::close));
			Thread.sleep(100);
		}
	}
}
