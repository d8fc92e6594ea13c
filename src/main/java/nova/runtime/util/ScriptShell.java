/*
 * Runs an interactive JavaScript read-evaluate-print loop over an input stream, writing to an
 * output stream. The constructor starts an AsyncPrinter thread on the output, points the Engine's
 * script context at the shell's reader and writer, and publishes the writer, console and shell to
 * scripts under fixed names. startRepl runs a ReplTask on a daemon thread that gathers lines until
 * Rhino reports a compilable unit, evaluates it through Engine, with the shell's bindings when
 * set, and passes results and error messages to the printer. restartRepl cancels the running task
 * and starts a new one.
 */
package nova.runtime.util;

import MIRITO.Engine;
import MIRITO.comp.util.Controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;

import javafx.application.Platform;
import javafx.concurrent.Task;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import nova.runtime.schema.CodeText;
import nova.view.util.codemirror.CodeEditor;

import org.mozilla.javascript.Context;

/**
 * Creates a shell that takes in a stream and output stream and runs a
 * read-evaluate-print loop
 */
public final class ScriptShell {

    /**
     * Prints output asynchronously on its own thread, one pending text at a time.
     */
    final class AsyncPrinter implements Runnable {

        PrintStream out;
        /**
         * Set while text awaits printing; the slot holds one text, so writers block until the
         * printer clears it.
         */
        private boolean pending = false;
        private String text = null;
        private ScriptShell shell;

        public AsyncPrinter(PrintStream out) {
            this.out = out;
        }

        /**
         * Prints a newline
         */
        public final synchronized void printNewline() {
            enqueue("\n");
        }

        public final synchronized void printLine(String text) {
            enqueue(text + "\n");
        }

        /**
         * Blocks the caller until the previous text has been printed, so a text is never
         * overwritten before it appears; an interrupt does not end the wait, as the loop re-checks
         * pending.
         */
        public final synchronized void enqueue(String text) {
            while (pending) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
            this.text = text;
            pending = true;
            // Wakes every waiter, so the printer is woken and not only another writer.
            notifyAll();
        }

        /**
         * Loops forever on its own thread; wait releases the lock so writers can enqueue, and the
         * notify after printing wakes a blocked writer.
         */
        @Override
        public final synchronized void run() {
            while (true) {
                if (!pending) {
                    // nothing to print, wait
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                } else {
                    // there is something to print
                    out.print(text);
                    out.flush();
                    pending = false;
                    notify();
                }
            }
        }
    }

    /**
     * Runs the loop as a JavaFX Task so restartRepl can cancel it; cancellation is noticed only
     * before each line is read.
     */
    final class ReplTask extends Task<Void> {

        private ScriptShell shell;

        ReplTask() {
            this.shell = ScriptShell.this;
        }

        private Void runRepl() throws Exception {
            boolean done = false;
            boolean printBanner = true;
            String line;
            Object result;
            String source;
            // Enters a Rhino context for this thread, used here only to test whether the gathered
            // source is a complete unit.
            Context jscx = Context.enter();
            while (!done) {
                // Skip the banner on the first pass and after a flush
                if (printBanner) {
                    printBanner = false;
                } else {
                    shell.printer.enqueue(shell.banner);
                }
                source = "";
                while (true) {
                    if (isCancelled()) {
                        return null;
                    }
                    try {
                        // Blocks until a line arrives; a read error is printed and ends the loop
                        // like end of input.
                        line = shell.input.readLine();
                    } catch (IOException ex) {
                        shell.printer.printLine(ex.toString());
                        done = true;
                        source = "";
                        break;
                    }
                    if (line == null) {
                        // EOF
                        done = true;
                        source = "";
                        break;
                    } else if (line.equals("__##FLUSH##__")) {
                        // Discard pending input; the next banner is skipped
                        printBanner = true;
                        source = "";
                        break;
                    } else if (line.equals("__##INTERRUPT##__")) {
                        // Discard pending input, print a newline and then the banner
                        printBanner = false;
                        shell.printer.printNewline();
                        source = "";
                        break;
                    }
                    // Lines are joined with a newline, so a line comment ends with its own line.
                    source = (source + "\n" + line).trim();
                    // Incomplete source keeps its lines and shows a continuation prompt. Example:
                    // "function f() {" waits, then "}" makes "function f() {\n}" complete and it
                    // is evaluated.
                    if (!jscx.stringIsCompilableUnit(source)) {
                        shell.printer.enqueue("> ");
                        continue;
                    }
                    break;
                }
                if ((source != null) && (source.length() > 0)) {

                    result = null;
                    try {
                        source = CodeText.prepare(source);
                        // use the shell's bindings if it has them
                        result = shell.bindings == null ? Engine.eval(source) : Engine.eval(source, shell.bindings);
                    } catch (Throwable e) {
                        // retry without the shell's bindings
                        try {
                            // Runs only after evaluation with bindings failed; if the retry fails
                            // too, only the retry's message is printed.
                            if (shell.bindings != null) {
                                result = Engine.eval(source);
                            } else
                                shell.printer.printLine(e.getMessage());
                        } catch (Throwable e1) {
                            shell.printer.printLine(e1.getMessage());
                        }
                    }
                    // A null result, including after a failed evaluation, prints nothing.
                    if (result != null) {
                        ValueFormatter val = ValueFormatter.of(result);
                        AsyncPrinter printer = shell.printer;
                        printer.printLine(val.format());
                    }
                }
            }
            // Reached only at end of input or after a read error, not on cancellation.
            shell.printer.printNewline();
            return null;
        }

        @Override
        protected final Void call() throws Exception {
            return runRepl();
        }

    }
    
    private String header;
    private String banner;
    private Controller console;
    private BufferedReader input;
    private PrintStream output;
    private PrintWriter writer;
    private AsyncPrinter printer = null;
    private ReplTask task;
    private ScriptContext context;
    private Bindings bindings = null;

    /**
     * The input is decoded with the encoding named by the file.encoding property; an unsupported
     * name is rethrown unchecked.
     */
    public ScriptShell(String header, String banner, InputStream in, PrintStream out, Controller console) {

        this.header = header;
        this.banner = banner;
        this.console = console;
        this.context = Engine.getContext();
        this.writer = new PrintWriter(out);

        // Each new shell starts its own printer thread on out.
        if (printer == null) {
            printer = new AsyncPrinter(out);
            Thread thread = new Thread(printer);
            // Daemon thread, as the REPL's, so the printer does not keep the JVM alive after Exit.
            thread.setDaemon(true);
            thread.start();
        } else {
            printer.out = out;
        }
        // Scripts reach the writer, console and shell under these names; resetContext publishes
        // them again.
        Engine.put("__pw__", this.writer);
        Engine.put("__console__", this.console);
        Engine.put("__shell__", this);

        String enc = System.getProperty("file.encoding");
        try {
            this.input = new BufferedReader(new InputStreamReader(in, enc));
        } catch (UnsupportedEncodingException e) {
            throw new UndeclaredThrowableException(e);
        }
        // Script output and errors go to the writer on out directly, not through the printer.
        this.context.setWriter(this.writer);
        this.context.setErrorWriter(this.writer);
        this.context.setReader(this.input);
    }

    /**
     * Takes Engine.context afresh and reattaches the shell's reader, writers and global names, so
     * they apply to the engine's current context.
     */
    public final void resetContext() {
        context = Engine.context;
        this.context.setWriter(this.writer);
        this.context.setErrorWriter(this.writer);
        this.context.setReader(this.input);
        Engine.put("__pw__", this.writer);
        Engine.put("__console__", this.console);
        Engine.put("__shell__", this);
    }

    /**
     * Editor changes must happen on the JavaFX application thread, so other threads hand the clear
     * over with runLater; the editor is reset to the header and banner.
     */
    public final void clearEditor(CodeEditor editor) {
        if (Platform.isFxApplicationThread()) {
            editor.clear(header + "\n" + banner);
        } else {
            Platform.runLater(() -> editor.clear(header + "\n" + banner));
        }
    }

    /**
     * Evaluate source through ScriptEngine.
     * 
     * @param toEval Source.
     */
    public final void evaluate(String toEval) {
        // The result is discarded; errors are printed by message through the printer.
        try {
            Engine.eval(toEval);
        } catch (Exception e) {
            printer.printLine(e.getMessage());
        }
    }

    /**
     * Returns null both when evaluation fails and when the script yields null.
     */
    public static Object evalOrNull(String source) {
        try {
            return Engine.eval(source);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Evaluates the URLs in order; the first failure prints a stack trace and stops the rest.
     */
    private static void evalScripts(URL[] urls) {
        try {
            for (URL url : urls) {
                InputStream stream = url.openStream();
                Engine.eval(new InputStreamReader(stream));
                stream.close();
            }
        } catch (ScriptException | IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces task with a new one; restartRepl needs this to have run before, since it cancels
     * task.
     */
    public final void startRepl() {
        task = new ReplTask();
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The cancelled task ends only when it next checks isCancelled, before its next line read.
     */
    public final void restartRepl() {
        task.cancel();
        startRepl();
    }

    private Bindings getBindings() {
        return bindings;
    }

    /**
     * Used by the REPL for each evaluation; null makes it evaluate without bindings.
     */
    public final void setBindings(Bindings b) {
        this.bindings = b;
    }

}
