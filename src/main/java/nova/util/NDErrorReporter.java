/*
 * Turns controller errors into modal JavaFX error alerts. Exception messages pass through clean,
 * which strips script-engine wrapper text with two patterns or swaps one known cast message for a
 * plainer sentence. The instance reportError methods store the capsule of an NSScriptException in
 * the static source field, show the alert through report, then call resetControl on the
 * controller. The static report methods show the alert on the FX thread and throw NSQuitException
 * when cont is true.
 */
package nova.util;

import MIRITO.comp.util.Controller;
import MIRITO.util.NSQuitException;
import MIRITO.util.NSScriptException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

public class NDErrorReporter implements Controller.ErrorReporter {
	// pairs of original message and its replacement
	public static final String [] Substs = {
				"java.lang.ClassCastException: jdk.nashorn.api.scripting.ScriptObjectMirror cannot be cast to java.lang.Double",
				"You are assigning a non-number to a numerical component.",
	};

	/**
	 * Captures the text between the exception prefix and the trailing engine tag; because find is
	 * used, that text may sit anywhere inside a longer message.
	 */
	public static final Pattern cleanPat0 = Pattern.compile("javax.script.ScriptException:\\s(.*)\\sin nashorn:mozilla");
	// self.doubleDecForm ([object Object] in <eval>)\n>>> ClassCastException: jdk.nashorn.api.scripting.ScriptObjectMirror cannot be cast to java.lang.Double in <eval> at line number 0
	public static final Pattern cleanPat1 = Pattern.compile("javax.script.ScriptException:\\s(.*)\\sin \\<eval\\>");

	/**
	 * Shared by every reporter; once an NSScriptException sets it, nothing here clears it, so
	 * later alert headers keep naming that source.
	 */
	public static String source = null;

	private Controller nrtMain;
	public NDErrorReporter(Controller n) { nrtMain = n; }

	@Override	public void reportError(Exception e, String message, boolean cont) { reportError(e, e.getMessage(), message, cont); }
	@Override	public void reportError(Exception e, String message) { reportError(e, e.getMessage(), message, true); }
	@Override	public void reportError(Exception e, String caption, String message) { reportError(e, caption, message, true); }
	/**
	 * Because report throws NSQuitException when cont is true, resetControl is reached only when
	 * cont is false.
	 */
	public void reportError(Exception e, String caption, String message, boolean cont) {
		if (e instanceof NSScriptException)			// got actually sth more informative
			source = ((NSScriptException) e).capsule;
		report(clean(e.getMessage()), message, cont);
		nrtMain.resetControl();
	}
	/**
	 * The patterns are tried in order and the first match returns its trimmed group; the Substs
	 * pairs are compared against the whole message only when neither pattern matched, and null
	 * comes back unchanged.
	 */
	private static String clean(String msg) {
		if (msg == null) return (msg);

		// ---- find cleaner
		Matcher matcher = cleanPat0.matcher(msg);
		if (matcher.find()) { msg = matcher.group(1).trim(); return (msg); }
		matcher = cleanPat1.matcher(msg);
		if (matcher.find()) { msg = matcher.group(1).trim(); return (msg); }
		// ----------------
		// find a match for sub
		for (int ix = 0; ix < Substs.length; ix += 2)
			if (msg.equals(Substs[ix]))
				return (Substs[ix+1]);
		// ----- default
		return (msg);
	}


	@Override
	public void reportError(String message, String caption) {
		reportError(message, caption, true);
	}
	public void reportError(String message, String caption, boolean cont) {
		report(message, caption, cont);
		nrtMain.resetControl();
	}
	public static void report(Exception e, String message) { report(e.getMessage(), message, true); }
	public static void report(Exception e, String message, boolean cont) { report(e.getMessage(), message, cont); }
	public static void report(String message, String caption) { report(message, caption, true); }
	/**
	 * On the FX thread the alert blocks until dismissed before the throw; on any other thread it
	 * is only queued, so NSQuitException is thrown before the alert appears.
	 */
	public static void report(String message, String caption, boolean cont) {
		Runnable runnable = () -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error");
			if (source == null)
				alert.setHeaderText(caption);
			else alert.setHeaderText(caption +" (in "+source+")");
			alert.setContentText(message);
			// ----- try to position on top -----
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			// ----------------------------------
			alert.showAndWait();
		};
		if (Platform.isFxApplicationThread()) runnable.run();
		else Platform.runLater(runnable);
		if (cont) throw new NSQuitException();
	}

}
