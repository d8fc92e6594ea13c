package nova.runtime.util;

import MIRITO.NSScope;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import nova.runtime.NRTMain;
import nova.view.util.codemirror.CodeEditor;
import nova.view.util.codemirror.CodeEditor.CECaret;

/**
 * Drives the run window's script console: each line entered in the console editor goes to a
 * {@link ScriptShell}, which evaluates it in the model's scope, and what the shell prints is
 * appended to the editor. The text the user types is the part of the editor between the mark
 * (set after every output) and the end.
 */
public final class NashornDriver {

	private static final String HEADER = "JavaScript console: expressions are evaluated in the model's scope.";
	private static final String BANNER = "js> ";

	/** Control lines understood by the shell. */
	private static final String FLUSH = "__##FLUSH##__";
	private static final String INTERRUPT = "__##INTERRUPT##__";

	private final CodeEditor editor;
	private final LineInput input = new LineInput();
	private final ScriptShell shell;
	private boolean started = false;

	public NashornDriver(NRTMain frame, CodeEditor editor) {
		this.editor = editor;
		// Autoflush passes every println straight to the editor. Both sides use UTF-8.
		PrintStream output = new PrintStream(new EditorOutput(), true, StandardCharsets.UTF_8);
		shell = new ScriptShell(HEADER, BANNER, input, output, frame);
		editor.addKeyListener(KeyEvent.KEY_PRESSED, this::handleKeyPressed);
	}

	/**
	 * Starts the shell's read-evaluate-print loop; later calls leave the running loop alone.
	 */
	public void start() {
		if (started) return;
		started = true;
		shell.clearEditor(editor);
		shell.startRepl();
	}

	/**
	 * Attaches the shell to the engine's new context and starts a fresh loop on a cleared console.
	 */
	public void restart() {
		if (!started) {
			start();
			return;
		}
		// Order matters here. The context is replaced and a new loop started before the old loop,
		// blocked on reading, is woken by the FLUSH line. The console is cleared last.
		shell.resetContext();
		shell.restartRepl();
		// wakes the old loop, which then ends; the cleared console already shows the banner
		input.offer(FLUSH);
		shell.clearEditor(editor);
	}

	/**
	 * Console input is evaluated with the given scope (the main capsule's).
	 */
	public void setScope(NSScope scope) {
		shell.setBindings(scope);
	}

	private void handleKeyPressed(KeyEvent event) {
		if (event.getCode() == KeyCode.ESCAPE) {
			// abandons a statement spread over several lines
			input.offer(INTERRUPT);
			event.consume();
			return;
		}
		if (event.getCode() != KeyCode.ENTER) return;
		CECaret dot = editor.getDot();
		CECaret mark = editor.getMark();
		String line;
		// Normally the input is everything from the mark to the caret.
		if (mark.preceeds(dot)) {
			line = editor.getCode(mark, dot);
		} else {
			// the mark was not set (the console was filled before the editor was ready)
			line = editor.getLine(dot.line);
			// An empty caret line means the editor has already taken the newline, so the input is
			// the line above. The "\n" added to it stops a second newline being appended below.
			if ((line == null || line.isEmpty()) && dot.line > 0) line = editor.getLine(dot.line - 1) + "\n";
			if (line != null && line.startsWith(BANNER)) line = line.substring(BANNER.length());
		}
		if (line == null) line = "";
		// the output goes on the next line, whether or not the editor took the newline itself
		if (!line.endsWith("\n")) editor.append("\n");
		// The mark goes after the newline, so the next output and input start there.
		editor.setMark(editor.getDot());
		input.offer(line.trim());
		event.consume();
	}

	/**
	 * The shell's input: the lines entered, as a blocking stream.
	 */
	private static final class LineInput extends InputStream {

		private final Charset charset = Charset.defaultCharset();
		private final LinkedBlockingQueue<byte[]> lines = new LinkedBlockingQueue<byte[]>();
		private byte[] current = null;
		private int pos = 0;

		void offer(String line) {
			lines.offer((line + "\n").getBytes(charset));
		}

		private boolean fill() throws java.io.IOException {
			// Blocks until a line is offered. Offered lines always end in "\n", so they are never
			// empty.
			while (current == null || pos >= current.length) {
				try {
					current = lines.take();
				} catch (InterruptedException e) {
					// An interrupt while waiting ends the shell's read with
					// InterruptedIOException.
					throw new java.io.InterruptedIOException();
				}
				pos = 0;
			}
			return true;
		}

		@Override
		public synchronized int read() throws java.io.IOException {
			fill();
			// The mask returns bytes 0x80 and above as 128 to 255. A negative value would read as
			// end of stream.
			return current[pos++] & 0xff;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws java.io.IOException {
			if (len == 0) return 0;
			fill();
			// A read returns at most the rest of the current line and never -1, so the stream
			// never ends.
			int n = Math.min(len, current.length - pos);
			System.arraycopy(current, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public synchronized int available() {
			return current == null ? 0 : current.length - pos;
		}
	}

	/**
	 * The shell's output: whatever is flushed is appended to the editor on the FX thread, and the
	 * mark is moved past it.
	 */
	private final class EditorOutput extends OutputStream {

		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		@Override
		public synchronized void write(int b) {
			buffer.write(b);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			buffer.write(b, off, len);
		}

		@Override
		public synchronized void flush() {
			if (buffer.size() == 0) return;
			// Bytes are decoded only at flush, so a multibyte character split across writes
			// arrives whole.
			String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
			buffer.reset();
			// The editor is touched only on the FX thread. The text is fixed before the buffer is
			// reused.
			Platform.runLater(() -> {
				editor.append(text);
				editor.setMark(editor.getDot());
			});
		}
	}
}
