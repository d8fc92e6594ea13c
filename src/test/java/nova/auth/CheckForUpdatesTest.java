package nova.auth;

import static nova.AppTestBase.until;
import static nova.auth.AuthTestSupport.UPDATE_PORT;
import static nova.auth.AuthTestSupport.UPDATE_URL;
import static nova.auth.AuthTestSupport.async;
import static nova.auth.AuthTestSupport.button;
import static nova.auth.AuthTestSupport.fx;
import static nova.auth.AuthTestSupport.pane;
import static nova.auth.AuthTestSupport.press;
import static nova.auth.AuthTestSupport.showing;
import static nova.auth.AuthTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import nova.MainApp;
import nova.util.OSUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateServer;

/**
 * Help > Check for updates (CheckForUpdates.go(false)) and the silent check at start
 * (CheckForUpdates.go(true)) against the update stand-in.
 */
class CheckForUpdatesTest {

	private static final String NOTES = "Faster runs.";
	private static final byte[] RELEASE = "release archive".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path served;
	private UpdateServer server;
	private List<Stage> before;

	@BeforeAll
	static void setUp() throws Exception {
		AuthTestSupport.startFX();
	}

	@BeforeEach
	void windowsBefore() throws Exception {
		before = showing();
	}

	@AfterEach
	void tearDown() throws Exception {
		AuthTestSupport.closeNew(before);
		if (server != null) server.stop();
	}

	/** Serves a manifest naming this version for every platform, with the downloads it names. */
	private void serve(String version) throws Exception {
		// Holds version, notes, then extra fields that start with a comma or are empty. With
		// "99.0.0" and "" it gives {"version":"99.0.0","releaseNotes":"Faster runs."}.
		String entry = "{\"version\":\"%s\",\"releaseNotes\":\"%s\"%s}";
		String json = "{"
				+ "\"ios\":" + String.format(entry, version, NOTES, ",\"iTunesTrackId\":\"1\"") + ","
				+ "\"android\":" + String.format(entry, version, NOTES, "") + ","
				+ "\"macos\":" + String.format(entry, version, NOTES, ",\"releaseDownloadUrl\":\"" + UPDATE_URL + "numerus.pkg\"") + ","
				+ "\"windows\":" + String.format(entry, version, NOTES, ",\"releaseDownloadUrl\":\"" + UPDATE_URL + "numerus.exe\"") + ","
				+ "\"linux\":" + String.format(entry, version, NOTES, ",\"releaseDownloadUrl\":\"" + UPDATE_URL + "numerus-linux.tgz\"")
				+ "}";
		Files.writeString(served.resolve("app.sampleware.model-builder.json"), json);
		// Only the Linux archive and updater.jar are served. The other downloads are named in the
		// manifest but absent.
		Files.write(served.resolve("numerus-linux.tgz"), RELEASE);
		Files.write(served.resolve("updater.jar"), RELEASE);
		server = new UpdateServer(UPDATE_PORT, served.toFile());
	}

	private static CompletableFuture<Object> checkForUpdates(boolean silent) {
		// go returns nothing, so the future carries only completion or the error it threw.
		return async(() -> { CheckForUpdates.go(silent); return null; });
	}

	@Test
	void newerVersionIsOfferedAndFetched() throws Exception {
		assumeTrue(OSUtils.isLinux(), "elsewhere the update quits the program to run updater.jar");
		serve("99.0.0");
		// Taken before the check, so only threads the update starts are counted afterwards.
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		Path target = Files.createDirectory(served.resolve("chosen"));
		CompletableFuture<Object> done = checkForUpdates(false);

		Stage offer = waitFor("New Numerus Version Available");
		assertTrue(pane(offer).getHeaderText().contains("Version 99.0.0"), pane(offer).getHeaderText());
		assertEquals(NOTES, pane(offer).getContentText());
		press(button(offer, ButtonType.OK));
		press(button(waitFor("Update Numerus"), ButtonType.OK));
		chooseDirectory(target);
		Stage instructions = waitFor("Update Instructions");
		assertTrue(pane(instructions).getHeaderText().contains(target.toString()), pane(instructions).getHeaderText());
		press(button(instructions, ButtonType.OK));

		// The updater fetches the release into the chosen folder, then may be closed.
		Stage updater = waitFor("Sampleware Application Updater");
		Button close = button(updater, ButtonType.CLOSE);
		// The updater's Close stays disabled while it fetches, so its enabling marks the end of
		// the download.
		until("the release fetched (the updater's Close enabled)", () -> !close.isDisabled());
		assertArrayEquals(RELEASE, Files.readAllBytes(target.resolve("numerus-linux.tgz")));
		press(close);
		done.get(10, TimeUnit.SECONDS);
		// Nothing the update started may keep the program alive after File > Exit.
		List<String> left = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && !t.isDaemon() && !threadsBefore.contains(t))
				.map(Thread::getName).collect(Collectors.toList());
		assertTrue(left.isEmpty(), "threads left: " + left);
	}

	@Test
	void sameVersionIsUpToDate() throws Exception {
		// The running version itself: the check must find nothing newer.
		serve(MainApp.version);
		CompletableFuture<Object> done = checkForUpdates(false);
		Stage info = waitFor("Numerus Updates");
		assertEquals("You Have the Latest Version of Numerus!", pane(info).getHeaderText());
		press(button(info, ButtonType.OK));
		done.get(10, TimeUnit.SECONDS);
	}

	@Test
	void silentCheckWithoutServerSaysNothing() throws Exception {
		// Nothing listens at the manifest address.
		CompletableFuture<Object> done = checkForUpdates(true);
		// Either the check ended or a new window showed. The assertion below then names any window
		// that did.
		until("the silent check finished or showing a window", () -> done.isDone()
				|| Window.getWindows().stream().anyMatch(w -> w.isShowing() && !before.contains(w)));
		List<Stage> after = showing();
		after.removeAll(before);
		assertTrue(after.isEmpty(), "a window showed: " + after.stream().map(Stage::getTitle).collect(Collectors.toList()));
		// Rethrows any exception from go(true), so an error counts as a failure even when nothing
		// showed.
		done.get(1, TimeUnit.SECONDS);
	}

	/**
	 * The folder chooser is the system's own dialog, outside the FX scene graph: once it shows,
	 * paste the path into its location field as a user can (typing races the field's completion),
	 * and try again while it has not taken it.
	 */
	private static void chooseDirectory(Path dir) throws Exception {
		Robot robot = new Robot();
		// Set once; each attempt pastes the same path.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(dir.toString()), null);
		for (int attempt = 0; attempt < 3; attempt++) {
			until("the folder chooser open", CheckForUpdatesTest::inChooser);
			// Moved anew on each attempt, in case the pointer left the chooser.
			robot.mouseMove(200, 150);             // no window manager: keys go where the pointer is
			key(robot, KeyEvent.VK_ALT, KeyEvent.VK_HOME);   // leave GTK's "Recent" view, where Open is disabled
			robot.delay(300);
			key(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_L);
			robot.delay(300);
			// Select all, so the paste replaces whatever the field holds, such as text from an
			// earlier attempt.
			key(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_A);
			key(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_V);
			robot.delay(500);
			key(robot, KeyEvent.VK_ENTER);
			// The chooser closes once it has taken the path.
			for (int i = 0; i < 100 && fx(CheckForUpdatesTest::inChooser); i++) Thread.sleep(100);
			if (!fx(CheckForUpdatesTest::inChooser)) return;
		}
		throw new AssertionError("the folder chooser did not take " + dir + " in 3 tries");
	}

	/**
	 * Whether this call on the FX thread runs inside the folder chooser, i.e. the chooser shows:
	 * while it does, the FX thread works off its calls in the chooser's own event loop.
	 */
	private static boolean inChooser() {
		// A blocking chooser gives no event when it shows. A call queued to the FX thread running
		// inside its stack is the sign.
		return Arrays.stream(Thread.currentThread().getStackTrace())
				.anyMatch(f -> f.getClassName().equals(DirectoryChooser.class.getName()));
	}

	/**
	 * Pressed in order and released in reverse, as a chord: Ctrl, L down, then L, Ctrl up.
	 */
	private static void key(Robot robot, int... codes) {
		for (int code : codes) robot.keyPress(code);
		for (int i = codes.length - 1; i >= 0; i--) robot.keyRelease(codes[i]);
	}
}
