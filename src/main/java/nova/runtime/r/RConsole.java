package nova.runtime.r;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import nova.view.util.codemirror.CodeEditor;
import nova.view.util.codemirror.CodeEditor.CECaret;

import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

/**
 * The window of the R console. R's main loop reads its input from here (the lines entered in the
 * editor, between the mark and the end) and writes its output here.
 */
public class RConsole extends Stage implements RMainLoopCallbacks {

	private final CodeEditor editor;
	private final LinkedBlockingQueue<String> pending = new LinkedBlockingQueue<String>();
	private Rengine rengine;

	public RConsole(CodeEditor editor) {
		this.editor = editor;
		setTitle("R Console");
		setScene(new Scene(new StackPane(editor), 640, 420));
		editor.addKeyListener(KeyEvent.KEY_PRESSED, this::handleKeyPressed);
	}

	public void setRengine(Rengine rengine) {
		this.rengine = rengine;
	}

	/**
	 * Ends the console's session: input not yet read is dropped and the window is cleared and
	 * hidden. R itself keeps running and is reused.
	 */
	public void end() {
		// Cleared at once rather than on the FX thread, so lines already queued never reach R.
		pending.clear();
		runOnFX(() -> {
			hide();
			editor.clear("");
		});
	}

	public void scrollIntoView() {
		editor.scrollIntoView();
	}

	private void handleKeyPressed(KeyEvent event) {
		if (event.getCode() != KeyCode.ENTER) return;
		// the editor has already taken the newline
		CECaret dot = editor.getDot();
		CECaret mark = editor.getMark();
		// If the caret is before the mark, as after moving it back into the output, an empty line
		// is sent.
		String line = mark.preceeds(dot) ? editor.getCode(mark, dot) : "";
		// The next entry then starts after this one.
		editor.setMark(dot);
		// Trimming drops the newline the editor added; rReadConsole adds one back.
		pending.offer(line == null ? "" : line.trim());
		event.consume();
	}

	private void print(String text) {
		runOnFX(() -> {
			editor.append(text);
			// Moving the mark past output and prompts keeps them out of the next input line.
			editor.setMark(editor.getDot());
		});
	}

	private static void runOnFX(Runnable r) {
		// When called on the FX thread, the work runs inline, so rChooseFile does not wait on work
		// queued behind itself.
		if (Platform.isFxApplicationThread()) r.run();
		else Platform.runLater(r);
	}

	// ---- R main loop callbacks, called on R's thread ----

	@Override
	public void rWriteConsole(Rengine re, String text, int oType) {
		print(text);
	}

	@Override
	public void rBusy(Rengine re, int which) {
	}

	@Override
	public String rReadConsole(Rengine re, String prompt, int addToHistory) {
		print(prompt);
		try {
			// Blocks R's thread until Enter queues a line.
			return pending.take() + "\n";
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public void rShowMessage(Rengine re, String message) {
		print(message + "\n");
	}

	@Override
	public String rChooseFile(Rengine re, int newFile) {
		FutureTask<File> choice = new FutureTask<File>(() -> {
			FileChooser chooser = new FileChooser();
			return newFile != 0 ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		});
		// The dialog needs the FX thread while R's thread waits on get below; a cancelled dialog
		// gives null.
		runOnFX(choice);
		try {
			File file = choice.get();
			return file == null ? null : file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void rFlushConsole(Rengine re) {
	}

	@Override
	public void rSaveHistory(Rengine re, String filename) {
	}

	@Override
	public void rLoadHistory(Rengine re, String filename) {
	}
}
