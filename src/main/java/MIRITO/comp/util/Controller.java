/*
 * Defines what the simulation runtime needs from its controlling UI: clock and run reporting,
 * reset handling, error reporting, canvas registration and clock parameter access. The step and
 * run hooks have empty defaults, so an implementation overrides only the ones it uses.
 */
package MIRITO.comp.util;

import MIRITO.Clock;
import MIRITO.display.JNCanvasPanel;

import javafx.scene.Scene;
import javafx.scene.control.TextField;

import javax.script.ScriptException;

public interface Controller {
	default boolean isResetFlag() {
		return false;
	}

	default TextField getCurrent() {
		return null;
	}

	void setTime(Clock clock);

	void setRun(Clock clock);

	void clearRuns();

	void done();

	void setResettable();

	default void doReset() {};

	void resetControl();

	interface ErrorReporter {
	    public void reportError(String msg, String title);
	    public void reportError(Exception e, String msg);
	    default void reportError(Exception e, String msg, String reason) {};
	    default void reportError(Exception e, String msg, boolean wait) {};
	}
	ErrorReporter getErrorReporter();

	void addToCanvas(JNCanvasPanel panel);
	void setClockParams(ClockParams params);
	ClockParams getClockParams();
	
	// default versions do nothing
	default void stepComplete() {};
	default void run() throws ScriptException {};
	default void finalizeRun() {};
	default void cancelRun() {};
        
        static String dryclean(String trace) {
            if (trace == null)
                return trace;
            else {
                int loc;
                if ((loc = trace.indexOf("in <eval>")) >= 0) {
                    return trace.substring(0, loc);
                } else return trace;
            }
        }
	
        Scene getMyScene();
	
        String clean(String trace);
}
