/*
 * Drives a simulation model from text commands that arrive either on a named pipe (FIFO) or
 * through execute(). The listener thread set up by startListener blocks on the input FIFO, reads
 * one line, splits it on whitespace and hands the tokens to processCommands in DIPLOMAT mode. The
 * reply is written to the output FIFO wrapped in bracket lines. execute() runs the same
 * interpreter in CONSOLE mode and returns the reply instead. Commands reach model parts by dotted
 * paths, resolved by findComponentIn, and control the shared clock. Slider and Toggle values
 * changed by set are remembered in pendingValues so that restart can put the first-seen values
 * back.
 */
package nova.bbox;

import MIRITO.Clock;
import MIRITO.comp.Agent;
import MIRITO.comp.AgentVector;
import MIRITO.comp.Capsule;
import MIRITO.comp.Cell;
import MIRITO.comp.CellMatrix;
import MIRITO.comp.CompProto;
import MIRITO.comp.Converter;
import MIRITO.comp.DiscreteState;
import MIRITO.comp.Iterable;
import MIRITO.comp.SimWorld;
import MIRITO.comp.Simulator;
import MIRITO.comp.Slider;
import MIRITO.comp.Toggle;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.MIRITOFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import nova.MainApp;
import nova.project.NMProject;
import nova.util.NDErrorReporter;

abstract public class BBEngine implements Controller
,MIRITOFrame
{
    /**
     * Keys that get and set check before falling back to a component path; they address the
     * clock's start, end, step, method and current time.
     */
    private static final String SIMSTART_KEY ="simstart";
    private static final String SIMEND_KEY="simend";
    private static final String SIMDT_KEY="simdt";
    private static final String SIMMETHOD_KEY="simmethod";
    private static final String TIME_KEY = "time";

    /**
     * Fallback FIFO paths, used when the black box controller reports an empty path.
     */
    private static String DEFAULT_INPUT_FIFO ="/tmp/Numerus_in";
    private static String DEFAULT_OUTPUT_FIFO = "/tmp/Numerus_out";

    /**
     * Bracket lines that frame every DIPLOMAT reply, so the client can tell where one reply ends.
     */
    private static String OPEN_BRACKET="[\n";
    private static String CLOSE_BRACKET="]\n";

    /**
     * Root capsule that every dotted path and name listing starts from; subclasses are expected to
     * assign it together with clock.
     */
    protected Capsule model;
    protected Clock clock;

    protected static final ClockParams defaultParams = new ClockParams(0,12,1,0, Clock.Method.Euler);


    private static String PROPS_KEY = "props";
    protected static String modelPath = "resources/model.js";
    protected static String modelJsonPath = "resources/model.json";
    protected static String globalsPath = "resources/globals.js";

    public enum PMode { INTERNAL, EXTERNAL };
    private PMode processMode = PMode.INTERNAL;

    /**
     * blackBox is assigned before startListener because the listener reads both FIFO paths from
     * it; this constructor leaves mainApp and project unset.
     */
    public BBEngine(String s, BlackBoxController blackBox) throws ScriptException, IOException, InterruptedException {
        this.blackBox=blackBox;
        startListener();
    }

    /**
     * The listener thread is started here, inside the superclass constructor, so commands can
     * arrive before a subclass constructor has finished setting model and clock.
     */
    public BBEngine(MainApp mainApp, String s, NMProject project, BlackBoxController blackBox) throws ScriptException, IOException,
            InterruptedException {
        this.mainApp=mainApp;
        this.project=project;
        this.blackBox=blackBox;
        startListener();
    }

    protected Controller.ErrorReporter errorReporter = new NDErrorReporter(this);

    private String      label;
    /**
     * Maps a component path to the value it had before the first set on it; later sets on the same
     * path do not overwrite the entry.
     */
    private HashMap<String,String> pendingValues     = new HashMap<String,String>();


    /**
     * Reader and writer of the current command exchange, replaced for every command by the
     * listener thread.
     */
    private    BufferedReader inputReader;

    private    PrintWriter    outputWriter;
    private    Thread         listenerThread;
    /**
     * Set by stopListener and cleared by the listener thread when it exits its loop.
     */
    private    boolean        stopRequested;
    /**
     * FIFO paths created by the last setup; they are removed before new ones are made, and stay
     * null until the first setup so nothing is removed then.
     */
    private    String         lastInputPath = null;
    private    String         lastOutputPath= null;

    /**
     * DIPLOMAT formats replies for the FIFO client, one item per line inside bracket lines;
     * CONSOLE returns them as plain text from execute().
     */
    public enum Mode {DIPLOMAT, CONSOLE};



    /**
     * Puts the remembered pre-set values back: Sliders get the number parsed from the stored
     * string, Toggles get it as an expression through setExp.
     */
    final public synchronized void applyPendingValues() throws ScriptException {
        CompProto comp;
        // Each key is resolved again from the model root, since the stored key is the dotted path
        // given to set.
        for(String k : pendingValues.keySet()){
            if ((comp = findComponent(k)) == null) break;
            if (comp instanceof Slider)
                ((Slider)comp).setValue(Double.parseDouble(pendingValues.get(k)));
            else if (comp instanceof Toggle){
                ((Toggle)comp).setExp(pendingValues.get(k));
            }
        }
        // The map is emptied so that the next set records a fresh original value.
        pendingValues.clear();
    }

    public abstract void reload() throws ScriptException, IOException;

    public abstract void reset();

    protected abstract void start();

    protected abstract void stop();

    protected abstract void close();

    /**
     * Runs from the start after a reset; with a non-null until, the end time is raised or lowered
     * only for this run and restored afterwards.
     */
    protected synchronized void runTo(Double until) throws ScriptException, InterruptedException
    {
        Double cur_ct=null;

        // The reset comes first: in the run window it reloads the clock's bounds from the window's
        // fields, which would undo the end time set below.
        reset();
        // A null until keeps the clock's own end time; the run command passes null through run2.
        if(until != null)
        {
            cur_ct = clock.getHi();
            clock.setHi(until);
        }

        blackBox.showInfo("Running");

        // Starts the clock, then blocks below. Because the method is synchronized, wait() releases
        // this engine's monitor while the run proceeds.
        clock.run(1,0);

        // Returns only after some other code calls notify or notifyAll on this engine; the info
        // line and end time are restored after that.
        this.wait();
        blackBox.clearInfo();
        if(until != null)
            clock.setHi(cur_ct);
    }

    /**
     * Like runTo but resumes from the current time without a reset. For example, continue_plus 2
     * at time 5 arrives here as until 7.
     */
    protected synchronized void continueTo(Double until) throws ScriptException, InterruptedException
    {

        Double cur_ct=null;

        if(until != null)
        {
            cur_ct = clock.getHi();
            clock.setHi(until);
        }

        // Unlike runTo, no showInfo or clearInfo brackets this wait.
        clock.cont(1);

        // The temporary end time is put back only after the wait returns.
        this.wait();
        if(until != null)
            clock.setHi(cur_ct);
    }

    /**
     * Advances the clock by a single step; the info line is shown only while that call runs and is
     * not waited on.
     */
    protected synchronized void step() throws ScriptException, InterruptedException {
        blackBox.showInfo("Running");

        clock.step();

        blackBox.clearInfo();
    }

    private synchronized void run2() throws ScriptException, InterruptedException {
        runTo(null);
    }

    /**
     * Resolves a dotted path from the model root; returns null when no component matches.
     */
    private CompProto findComponent(String path){
        return findComponentIn(path, model);
    }


    /**
     * Walks the path one segment at a time, descending into a named simulator and looping on the
     * rest. For example, "sub.x" finds simulator sub, then searches "x" among its components.
     */
    private CompProto findComponentIn(String path, Capsule parent){

        String[] splitPath;
        List<CompProto> comps;
        Capsule capsule=parent;

        search:
        while(true)
        {
            comps = capsule.components;
            // The limit of 2 keeps everything after the first dot together as the remainder, so
            // "a.b.c" gives "a" and "b.c".
            splitPath = path.split("\\.",2);

            // The two-index form must be tested first, because the one-index pattern would also
            // match "grid[1][2]" with its leading .* taking "grid[1]".
            if(splitPath[0].matches(".*\\[\\s*[0-9]*\\s*\\]\\[\\s*[0-9]*\\s*\\]")){
                return findCellComponent(splitPath,capsule);
            }
            else if(splitPath[0].matches(".*\\[\\s*[0-9]*\\s*\\]"))
            {
                // A single-index segment such as "pop[3]" selects one agent; the rest of the path
                // is looked up inside it.
                return findAgentComponent(splitPath, capsule);
            }
            else
            {
                // The first component with an exactly equal name is used, so duplicate names
                // resolve to the earlier one.
                for(CompProto c : comps){
                    if(c.getName().equals(splitPath[0])){
                        // A matching simulator is treated as a capsule to descend into, so its
                        // name must be followed by a further segment, because splitPath[1] is
                        // read.
                        if(c instanceof Simulator){
                            capsule=(Capsule)c;
                            path = splitPath[1];
                            continue search;
                        }
                        return c;
                    }
                }
                // No component has this name at this level.
                return null;
            }
        }
    }

    /**
     * Resolves "name[i].rest" inside an agent vector; any failure, including a bad index or a
     * missing remainder, ends in null.
     */
    private CompProto findAgentComponent(String[] splitPath, Capsule capsule){

        try {
            String tempName = splitPath[0];
            // For "pop[3]" the split gives "pop" and "3]"; the text before "]" is then trimmed and
            // parsed, so "pop[ 3 ]" also gives 3. An empty index fails the parse and yields null.
            String[] agtSplit = tempName.split("\\[");

            String agentName = agtSplit[0];
            String agtNumStr = agtSplit[1].split("\\]")[0];
            int agentNum = Integer.parseInt(agtNumStr.trim());
            Agent agtitem;

            AgentVector vec;
            // Only the capsule's simulators are searched, not its plain components.
            Simulator[] s = capsule.simulators;
            Simulator sim;
            int stot = s.length;
            int i=0;
            while(i < stot){
                if((sim=s[i]).getName().equals(agentName)) {
                    // A SimWorld is searched through its agent vector; a simulator of another kind
                    // with this name gives null.
                    if (sim instanceof SimWorld)
                        vec = ((SimWorld) sim).agentvector;
                    else if(sim instanceof AgentVector)
                        vec = (AgentVector) sim;
                    else
                        return null;
                    // The remainder of the path is looked up inside the chosen agent, which is
                    // passed as the capsule to search.
                    agtitem = vec.getAgent(agentNum);
                    return findComponentIn(splitPath[1], agtitem);
                }
                ++i;
            }
        }
        catch (Exception e) {
            // malformed index or failed lookup
        }
        // Reached when no simulator has the name or when an exception was swallowed above.
        return null;
    }

    /**
     * Resolves "name[r][c].rest" inside a cell matrix; it follows the agent lookup, but with two
     * indexes and the SimWorld's cell matrix.
     */
    private CompProto findCellComponent(String[] splitPath, Capsule capsule){

        try {
            String tempName = splitPath[0];
            // For "grid[1][2]" the split gives "grid", "1]" and "2]", so the row is 1 and the
            // column is 2.
            String[] agtSplit = tempName.split("\\[");

            String agentName = agtSplit[0];
            String rowNumStr = agtSplit[1].split("\\]")[0];
            int rowNum = Integer.parseInt(rowNumStr.trim());
            String colNumStr = agtSplit[2].split("\\]")[0];
            int colNum = Integer.parseInt(colNumStr.trim());

            Cell cellItem;

            Simulator[] s = capsule.simulators;
            Simulator sim;
            int stot = s.length;

            for(int i=0; i<stot; i++){
                if((sim=s[i]).getName().equals(agentName)) {
                    CellMatrix cellMatrix;

                    if (sim instanceof SimWorld)
                        cellMatrix = ((SimWorld) sim).cellmatrix;
                    else if(sim instanceof CellMatrix)
                        cellMatrix = (CellMatrix) sim;
                    else
                        return null;
                    // Row indexes first, then column; out-of-range indexes throw and are caught,
                    // giving null.
                    cellItem = cellMatrix.matrix[rowNum][colNum];
                    return findComponentIn(splitPath[1], cellItem);
                }
            }
        }
        catch (Exception e) {
            //Didn't find the cell.
        }
        return null;
    }

    //----------------------------------- token methods --------------------------------------------

    private void collectStateNames(ArrayList<String> names, Capsule compositeModel, String parentName){
        // Lists the paths that get can read: DiscreteState, Iterable and Converter parts that are
        // not Sliders or Toggles. Simulators are gathered first and recursed into afterwards, so
        // each level's own names come before those of its children.
        ArrayList<Simulator> simulators = new ArrayList<Simulator>();

        for (CompProto c : compositeModel.components){
            // Sliders and Toggles are excluded because collectSettableNames lists them.
            if (c instanceof Simulator)
                simulators.add((Simulator)c);
            else if(!(c instanceof Slider)
                    && !(c instanceof Toggle)
                    && ((c instanceof DiscreteState)
                    || (c instanceof Iterable)
                    || (c instanceof Converter)))
            {
                // The top call passes "", so top-level names are bare while nested ones get the
                // simulator name and a dot, for example "sub.x".
                names.add((parentName.length()>0 ? parentName+"." : "") + c.getName());
            }
        }

        // The method reference lets forEachSimulator call back into this same collector for each
        // child simulator.
        forEachSimulator(names, simulators, this::collectStateNames);
    }

    /**
     * Lists the paths that set can change, which are the Slider and Toggle components, recursing
     * into simulators in the same way.
     */
    private void collectSettableNames(ArrayList<String> names, Capsule compositeModel, String parentName){
        ArrayList<Simulator> simulators = new ArrayList<Simulator>();

        for (CompProto c : compositeModel.components){
            if (c instanceof Simulator)
                simulators.add((Simulator)c);
            else if((c instanceof Slider)
                    || (c instanceof Toggle))
            {
                names.add((parentName.length()>0 ? parentName+"." : "") + c.getName());
            }

        }
        forEachSimulator(names, simulators, this::collectSettableNames);
    }

    /**
     * Three-argument callback so that both collectors can share one simulator walk.
     */
    @FunctionalInterface
    interface Applier<T,U,V> {
        void apply(T a, U b, V c);
    }

    /**
     * Descends into each simulator with the applier. For cell matrices and agent vectors only the
     * first element, matrix[0][0] or the vector's first agent, is inspected, and its names are
     * listed under the simulator's name with no index.
     */
    private static void forEachSimulator(ArrayList<String> names, ArrayList<Simulator> simulators, Applier<ArrayList<String>, Capsule, String> applier){
        String simName;
        for (Simulator s : simulators){
            simName = s.getName();

            // The branches are tested in order and the first match wins, so a simulator that is a
            // Capsule is never treated as one of the later kinds.
            if (s instanceof Capsule)
                applier.apply(names, (Capsule)s, simName);
            else if (s instanceof CellMatrix)
                applier.apply(names, ((CellMatrix) s).matrix[0][0], simName);
            else if (s instanceof AgentVector)
                applier.apply(names, ((AgentVector) s).vector.get(0), simName);
            else if (s instanceof SimWorld){
                // A SimWorld contributes both parts, told apart by the ".matrix" and ".vector"
                // suffixes on the prefix.
                applier.apply(names, ((SimWorld)s).cellmatrix.matrix[0][0], simName + ".matrix");
                applier.apply(names, ((SimWorld)s).agentvector.vector.get(0), simName + ".vector");
            }
        }
    }

    /**
     * Removes the FIFOs from the previous setup, takes the paths from the controller with fallback
     * to the defaults, creates any missing FIFO, and records the paths for the next cleanup.
     */
    private void setupFifos() {
        try {
            // A single rm gets both old paths; this is skipped on the first setup, when nothing
            // has been created yet.
            if (lastInputPath != null) {
                runProcess("rm", lastInputPath, lastOutputPath);
            }

            outputFifoPath = blackBox.getFifoFromNumerus();
            inputFifoPath = blackBox.getFifoToNumerus();
            // An empty configured path falls back to the default under /tmp.
            if (outputFifoPath.length() == 0) {
                outputFifoPath = DEFAULT_OUTPUT_FIFO;
            }
            if (inputFifoPath.length() == 0) {
                inputFifoPath = DEFAULT_INPUT_FIFO;
            }

            File f = new File(outputFifoPath);
            // mkfifo runs only when nothing exists at the path; mode 0600 limits the pipe to its
            // owner.
            if(!f.exists()) {
                runProcess("/usr/bin/mkfifo", "-m", "0600", outputFifoPath);
            }

            File f2 = new File(inputFifoPath);
            if(!f2.exists()) {
                runProcess("/usr/bin/mkfifo", "-m", "0600", inputFifoPath);
            }

            // Recorded so that the next setup deletes exactly these pipes.
            lastInputPath = inputFifoPath;
            lastOutputPath = outputFifoPath;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs an external command in the working directory and blocks until it exits, so a FIFO
     * exists before it is opened.
     */
    private static void runProcess(String ...args) throws InterruptedException {
        Process proc = null;
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.directory(new File(System.getProperty("user.dir")));
        try {
            proc = pb.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        proc.waitFor();
    }

    /**
     * Current FIFO paths, shared with the listener thread, which opens them by these fields on
     * every command.
     */
    private String inputFifoPath = DEFAULT_INPUT_FIFO;
    private String outputFifoPath = DEFAULT_OUTPUT_FIFO;

    /**
     * Supplies FIFO paths and receives status and log messages.
     */
    protected BlackBoxController blackBox;
    protected MainApp mainApp;
    private String projectPath;
    protected NMProject project;

    /**
     * startListener() starts the thread that is listening on the Numerus 'command' fifo
     */
    final void startListener() throws IOException, ScriptException, InterruptedException {

        // The old listener is stopped first, while inputFifoPath still names the pipe it is
        // blocked on, so that its wake-up write reaches it.
        stopListener();

        try {

            // Both old pipes are removed before new ones are made, so a changed path does not
            // leave stale FIFOs behind.
            if (lastInputPath != null) {
                runProcess("rm", lastInputPath, lastOutputPath);
            }

            // The same setup steps as setupFifos, applied inline.
            outputFifoPath = blackBox.getFifoFromNumerus();
            inputFifoPath = blackBox.getFifoToNumerus();
            if (outputFifoPath.length() == 0) {
                outputFifoPath = DEFAULT_OUTPUT_FIFO;
            }
            if (inputFifoPath.length() == 0) {
                inputFifoPath = DEFAULT_INPUT_FIFO;
            }

            File f = new File(outputFifoPath);
            if(!f.exists()) {
                runProcess("/usr/bin/mkfifo", "-m", "0600", outputFifoPath);
            }

            File f2 = new File(inputFifoPath);
            if(!f2.exists()) {
                runProcess("/usr/bin/mkfifo", "-m", "0600", inputFifoPath);
            }

            lastInputPath = inputFifoPath;
            lastOutputPath = outputFifoPath;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // One command line per cycle: open the input, read a line, close it, open the output,
        // reply and close it. Opening a FIFO blocks until the other end is opened too.
        listenerThread = new Thread(() -> {
            String cmdin;
            while(true){
                try {
                    // There will always be a writer to the FIFO (every time it writes to the
                    // FIFO, it closes it and then this thread opens it again).
                    inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFifoPath)));
                    // Checked right after the open returns, because the wake-up write from
                    // stopListener is what unblocks that open.
                    if(stopRequested){

                        stopRequested = false;
                        break;
                    }
                    // Spins until a line arrives; only the first line of each write is used.
                    while ((cmdin = inputReader.readLine())==null){
                    }

                    inputReader.close();
                    // Whitespace separates the tokens, so a path or value must not contain spaces.
                    String[] cmds = cmdin.split("\\s+");

                    // Opening the output blocks until the client opens its reading end.
                    outputWriter = new PrintWriter(new FileOutputStream(outputFifoPath));
                    // The reply is written through the writer, and processCommands returns null in
                    // this mode.
                    processCommands(cmds, outputWriter, Mode.DIPLOMAT);
                    outputWriter.close();
                    blackBox.logSent(cmdin);
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    // Runs on success too, so the reader is closed twice then; an IOException from
                    // that close is ignored.
                    try {
                        inputReader.close();
                    } catch (IOException e) {
                    }
                    if (outputWriter != null) outputWriter.close();
                }
            }
        });
        listenerThread.start();
    }


    /**
     * stopListener() stops the thread that is listening on the Numerus 'command' fifo
     */
    final void stopListener(){
        // Nothing to stop before the first startListener.
        if(listenerThread == null) return;

        // The flag is set before the write so that the thread sees it as soon as its open returns.
        stopRequested = true;
        // write to data stream so the Thread can be stopped
        PrintWriter pw;
        try {
            // Opening the FIFO for writing blocks until the listener opens it for reading; the
            // "bang" text itself is never parsed as a command.
            pw = new PrintWriter(new FileOutputStream(inputFifoPath));
            pw.print("bang");
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 	Allows commands to be executed from Java.
     *
     * @param command commands to be executed
     * @return String
     */
    public final String execute(String command){
        // CONSOLE mode passes no writer; the result is null when there is no output or when an
        // error was reported.
        StringProperty sp = new SimpleStringProperty();
        sp.set(processCommands(command.split("\\s+"), null, Mode.CONSOLE));
        return sp.get();
    }

    /**
     * Interprets tokens left to right; a command that takes arguments consumes them by advancing
     * k. For example, "set x 4 get y" sets x, then reads y. Unknown tokens are ignored.
     */
    private String processCommands(String[] cmds, PrintWriter writer, Mode mode){
        StringBuffer response = new StringBuffer();

        try {
            // Several commands can share one line, and the reply collects output from all of them.
            for (int k = 0; k < cmds.length; k++) {
                // Argument parse errors in run_to, continue_to, continue_plus and sleep are
                // swallowed, so the command is skipped but its argument is still consumed.
                switch (cmds[k]) {
                    case ("reload"):
                        reload();
                        break;

                    case ("reset"):
                        reset();
                        break;

                    case ("restart"):
                        // Puts the remembered original values back before the reset, so the reset
                        // starts from them.
                        applyPendingValues();
                        reset();
                        break;

                    case ("step"):
                        step();
                        break;

                    case ("run"):
                        run2();
                        break;

                    case ("run_to"):
                        try {
                            // The pre-increment makes the argument token used here, so it is not
                            // read again as a command.
                            Double rt = Double.parseDouble(cmds[++k]);
                            runTo(rt);
                        } catch (Exception e) {
                        }
                        break;

                    case ("continue"):
                        continueTo(null);
                        break;

                    case ("continue_to"):
                        try {
                            Double ct = Double.parseDouble(cmds[++k]);
                            continueTo(ct);
                        } catch (Exception e) {
                        }
                        break;

                    case ("continue_plus"):
                        try {
                            Double ct = Double.parseDouble(cmds[++k]);
                            // A relative target: the current time 5 with argument 2 continues to
                            // 7.
                            continueTo(clock.current+ct);
                        } catch (Exception e) {
                        }
                        break;

                    case ("sleep"):
                        try {
                            // The pause is in milliseconds and holds the command thread, delaying
                            // the reply.
                            Long sl = Long.parseLong(cmds[++k]);

                            try {
                                Thread.sleep(sl);
                            } catch (InterruptedException e) {
                            }
                        } catch (Exception e) {
                        }
                        break;

                    case ("get"):

                        // The token after get is either a clock key or a component path.
                        k++;
                        String stype = cmds[k];
                        switch (stype) {

                            case (SIMSTART_KEY):
                                response.append(clock.getLo()).append("\n");
                                break;

                            case (SIMEND_KEY):
                                response.append(clock.getHi()).append("\n");
                                break;

                            case (SIMDT_KEY):
                                response.append(clock.getDt()).append("\n");

                                break;

                            case (SIMMETHOD_KEY):
                                response.append(clock.getMethod()).append("\n");
                                break;

                            case (TIME_KEY):
                                response.append(clock.current).append("\n");
                                break;

                            default:
                                CompProto c;

                                // A DiscreteState answers with stateOf(); Iterables and Converters
                                // answer with their value, shown by toDisplayString.
                                if ((c = findComponent(stype)) instanceof DiscreteState) {
                                    DiscreteState ds = (DiscreteState) c;
                                    response.append(ds.stateOf()).append("\n");
                                }
                                else if(c instanceof Iterable){
                                    Iterable i = (Iterable) c;
                                    response.append(toDisplayString(i.value())+"\n");
                                }
                                else if(c instanceof Converter){
                                    Converter cv = (Converter) c;
                                    response.append(toDisplayString(cv.value())).append("\n");
                                }
                                // A path that resolves to nothing, or to another kind of part,
                                // adds no output.
                                break;
                        }
                        break;

                    case ("trail"):
                        k++;
                        CompProto comp;
                        // Only Iterables have a trail; any other path adds nothing.
                        if((comp=findComponent(cmds[k])) instanceof Iterable){
                            String trail;
                            if(comp instanceof DiscreteState) {
                                // A state trail holds script objects, and each one's "name" member
                                // is listed.
                                Collection names0 = ((DiscreteState)comp).trail();

                                // The raw Collection is streamed, and every element is cast to
                                // ScriptObjectMirror.
                                String[] names = (String[]) names0.stream()
                                        .map(e -> (String)((ScriptObjectMirror)e).getMember("name"))
                                        .toArray(String[]::new);
                                StringBuffer trail1 = new StringBuffer("[");

                                for (String name1 : names) {
                                    trail1.append(name1).append(",");
                                }

                                // Drops the trailing comma: names a and b give "[a,b]\n". An empty
                                // trail gives just "]\n", because the "[" is cut off instead.
                                trail = trail1.substring(0, trail1.length()-1) + CLOSE_BRACKET;
                            }
                            else {
                                // Other Iterables supply their own text form of the trail.
                                trail = ((Iterable)comp).trail() + "\n";
                            }
                            appendOutput(response,trail, mode);
                        }
                        break;

                    case ("set"):

                        k++;
                        stype = cmds[k];
                        CompProto cp;

                        switch (stype) {

                            case (SIMSTART_KEY):
                                // The value token is consumed with ++k so that it is not read as
                                // the next command.
                                clock.setLo(Double.parseDouble(cmds[++k]));
                                break;

                            case (SIMEND_KEY):
                                clock.setHi(Double.parseDouble(cmds[++k]));
                                break;

                            case (SIMDT_KEY):
                                clock.setDt(Double.parseDouble(cmds[++k]));
                                break;

                            case (SIMMETHOD_KEY):
                                // The token must match a Clock.Method constant name exactly, or
                                // valueOf throws, aborting the whole line.
                                clock.setMethod(Clock.Method.valueOf(cmds[++k]));
                                break;
                            default:
                                // An unknown path is ignored, and its value token is then read as
                                // the next command.
                                if ((cp = findComponent(stype)) != null) {
                                    String orig;
                                    if (cp instanceof Slider) {
                                        Slider s = (Slider) cp;
                                        orig = s.value().toString();
                                        // Only the value before the first set is kept, so restart
                                        // returns to it however many sets follow.
                                        if(pendingValues.get(stype)==null) pendingValues.put(stype, orig);
                                        try{
                                            // k advances even when the parse fails, so a bad
                                            // number is dropped rather than read as a command.
                                            double val = Double.parseDouble(cmds[++k]);// NFE possible here.
                                            s.setValue(val);
                                        } catch(NumberFormatException e){
                                        }
                                    }
                                    else if (cp instanceof Toggle) {
                                        Toggle t = (Toggle) cp;
                                        orig = t.value().toString(); // original value
                                        if(pendingValues.get(stype)==null) pendingValues.put(stype, orig);
                                        // A Toggle is given the raw token, with no parsing.
                                        t.setValue(cmds[++k]);
                                    }
                                }
                                break;
                        }
                        break;

                    case("gettable"):
                    case("gettables"):
                        // A reset comes before listing, so the model is in its reset state when it
                        // is walked.
                        reset();
                        ArrayList<String> getTables = new ArrayList<>();
                        collectStateNames(getTables, model, "");
                        StringBuffer ncl = new StringBuffer("[");
                        for(String s : getTables){
                            ncl.append(s).append(",");
                        }
                        // Joins the names as "[a,b]\n"; with no names the result is just "]\n".
                        String names = ncl.substring(0, ncl.length()-1) + CLOSE_BRACKET;
                        appendOutput(response, names, mode);
                        break;

                    case("settable"):
                    case("settables"):
                        reset();
                        ArrayList<String> setTables = new ArrayList<>();
                        collectSettableNames(setTables, model, "");
                        ncl =  new StringBuffer("[");
                        for(String s: setTables){
                            ncl.append(s).append(",");
                        }
                        names = ncl.substring(0, ncl.length()-1) + CLOSE_BRACKET;
                        appendOutput(response, names, mode);
                        break;

                    case ("exit"):
                        // Ends the whole process at once, so no reply is written for this line.
                        System.exit(0);

                    default:

                }
            }
            String r;
            // Output is built once all tokens have run.
            switch(mode){
                case DIPLOMAT:
                    // A reply "3.0\n" becomes "[\n3.0\n]\n"; an empty reply still sends the
                    // bracket lines around a blank line.
                    r = response.toString().trim() +"\n";
                    r = OPEN_BRACKET+ r +CLOSE_BRACKET;
                    writer.print(r);
                    writer.flush();
                    blackBox.logReceived(r);
                    return null;
                // An empty reply gives null rather than an empty string.
                case CONSOLE:
                    if(response.length()==0) return null;
                    r = response.toString().trim();
                    return r;
                default:
                    return null;
            }
        }
        catch (Exception e){
            // After any uncaught exception the error is reported and null is returned, so in
            // DIPLOMAT mode no bracketed reply is written for that line.
            NDErrorReporter.report(e,"Error");
        }
        return null;
    }

    /**
     * DIPLOMAT gets one item per line, while CONSOLE keeps the bracketed list as it is.
     */
    private static void appendOutput(StringBuffer response, String output, Mode mode){
        switch(mode){
            case DIPLOMAT:
                // Brackets are removed and the text is split on commas and newlines; "[a,b]\n"
                // becomes "a\nb\n".
                StringTokenizer st = new StringTokenizer(output.replaceAll("[\\[\\]]",""),"\n,",false);
                while (st.hasMoreElements()){
                    response.append(((String)st.nextElement()).trim()).append("\n");
                }
                break;
            case CONSOLE:
                // Falling through into default is harmless because it only breaks.
                response.append(output);
            default:
                break;
        }
    }

    /**
     * Script objects are shown by their "name" member; other values use toString().
     */
    private static String toDisplayString(Object var){
        if(var instanceof ScriptObjectMirror) {
            ScriptObjectMirror c = (ScriptObjectMirror)var;
            // A script object with no "name" member yields null, which the caller appends as the
            // text "null".
            if(c.containsKey("name")) {
                return (String) ((ScriptObjectMirror) var).getMember("name");
            }
            return null;
        }
        // A null value throws here, and processCommands reports the exception.
        return var.toString();
    }

}
