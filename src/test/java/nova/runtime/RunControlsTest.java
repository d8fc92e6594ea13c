package nova.runtime;

import static nova.runtime.RuntimeTestSupport.DECAY;
import static nova.runtime.RuntimeTestSupport.awaitQuit;
import static nova.runtime.RuntimeTestSupport.awaitRun;
import static nova.runtime.RuntimeTestSupport.click;
import static nova.runtime.RuntimeTestSupport.decay;
import static nova.runtime.RuntimeTestSupport.field;
import static nova.runtime.RuntimeTestSupport.later;
import static nova.runtime.RuntimeTestSupport.launch;
import static nova.runtime.RuntimeTestSupport.model;
import static nova.runtime.RuntimeTestSupport.node;
import static nova.runtime.RuntimeTestSupport.press;
import static nova.runtime.RuntimeTestSupport.run;
import static nova.runtime.RuntimeTestSupport.snapshot;
import static nova.runtime.RuntimeTestSupport.text;
import static nova.runtime.RuntimeTestSupport.titled;
import static nova.runtime.RuntimeTestSupport.value;
import static nova.runtime.RuntimeTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.display.jfx.SliderPane;
import nova.AppTestBase;
import nova.MainApp;
import nova.runtime.view.NovaRunTimeController;
import nova.util.NumberField;

/** The runtime's run controls: Run, Stop, Cont, Step, Reset, Reload, the clock fields and the speed. */
class RunControlsTest extends AppTestBase {

    private MainApp app;

    @AfterEach
    void close() throws Exception {
        RuntimeTestSupport.closeAll(app);
    }

    private NRTMain open() throws Exception {
        app = openMainWindow();
        return launch(app, model(RuntimeTestSupport.folder("controls"), DECAY, ""));
    }

    /** The builder's Run button opens the runtime reset; Run runs to the end, Reset rewinds, Step steps. */
    @Test
    void runResetAndStepFromTheBuilder() throws Exception {
        startFx();
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        NRTMain rt = open();
        assertTrue(fx(rt::isShowing));
        assertEquals(100, value(rt, "S"));
        assertEquals("0", text(rt, "current"));

        run(rt);
        assertEquals(decay(0.2), value(rt, "S"), 1e-9);
        assertEquals(decay(0.2) / 2, value(rt, "T"), 1e-9);
        assertEquals("20", text(rt, "current"));
        assertEquals("1", text(rt, "runField"));
        snapshot(rt, "runtime-run");
        // Nothing the run started may keep the program alive after File > Exit.
        assertEquals(List.of(), Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && !t.isDaemon() && !threadsBefore.contains(t)).map(Thread::getName).toList());

        click(rt, "reset");
        assertEquals(100, value(rt, "S"));
        assertEquals("0", text(rt, "current"));

        click(rt, "step");
        awaitStep(rt, "0.5");
        click(rt, "step");
        awaitStep(rt, "1");
        assertEquals(81, value(rt, "S"), 1e-9);
    }

    /** Waits until the clock shows the time and has let go of the step's task (a Step before that is ignored). */
    private static void awaitStep(NRTMain rt, String time) throws Exception {
        TextField current = node(rt, "current");
        until("the step to time " + time + " done",
                () -> time.equals(current.getText()) && field(rt.getClock(), "runner") == null);
    }

    /**
     * A slow speed puts a delay between steps, so Stop catches the run midway; Cont at full speed
     * finishes it where an unbroken run ends.
     */
    @Test
    void stopAndContinueAtTheSpeedSet() throws Exception {
        NRTMain rt = open();
        Slider speed = node(rt, "speeder");
        fxRun(() -> speed.setValue(300));
        assertEquals(NovaRunTimeController.speedToDelay(300), fx(() -> rt.getClockParams().getDelay()), 1e-12);

        TextField current = node(rt, "current");
        click(rt, "run");
        until("the slow run past its first step", // the field shows "" until the run's first time
                () -> !current.getText().isEmpty() && Double.parseDouble(current.getText()) > 0);
        click(rt, "stop");
        until("the stopped run's thread ended", () -> !RuntimeTestSupport.running("MIRITO.Clock$ClockRun"));
        settle();
        double stoppedAt = Double.parseDouble(text(rt, "current"));
        assertTrue(stoppedAt > 0 && stoppedAt <= 2, "time " + stoppedAt);
        assertEquals(100 * Math.pow(0.9, stoppedAt / 0.5), value(rt, "S"), 1e-9);
        assertFalse(fx(() -> rt.getController().isRunning()));

        fxRun(() -> speed.setValue(1000));
        click(rt, "cont");
        awaitRun(rt);
        assertEquals("20", text(rt, "current"));
        assertEquals(decay(0.2), value(rt, "S"), 1e-9);
    }

    /**
     * Cont after a run that has ended leaves the window usable, where the run ended; after Reset
     * and a Step, Cont runs on to the end as Run does.
     */
    @Test
    void contAfterTheEndAndAfterResetAndStep() throws Exception {
        NRTMain rt = open();
        run(rt);
        click(rt, "cont");
        awaitRun(rt);
        assertEquals("20", text(rt, "current"));
        assertEquals(decay(0.2), value(rt, "S"), 1e-9);
        for (String id : new String[] {"run", "cont", "step", "reset", "reload"})
            assertFalse(fx(((Button) node(rt, id))::isDisabled), id);
        snapshot(rt, "runtime-cont-after-end");

        click(rt, "reset");
        click(rt, "step");
        awaitStep(rt, "0.5");
        click(rt, "cont");
        awaitRun(rt);
        assertEquals("20", text(rt, "current"));
        assertEquals(decay(0.2), value(rt, "S"), 1e-9);
        assertFalse(fx(((Button) node(rt, "run"))::isDisabled));
    }

    /** A double click on Reset calls the model's dblReset (it counts in a global); a single click does not. */
    @Test
    void doubleResetCallsTheModelsDblReset() throws Exception {
        NRTMain rt = open();
        Button reset = node(rt, "reset");
        click(reset, 1);
        assertEquals(0, ((Number) fx(() -> Engine.eval("dblCount"))).intValue());
        click(reset, 2);
        assertEquals(1, ((Number) fx(() -> Engine.eval("dblCount"))).intValue());
    }

    /** Reload builds the model again from the project (an edit shows) and keeps the sliders' values. */
    @Test
    void reloadBuildsTheEditedModelKeepingSliders() throws Exception {
        NRTMain rt = open();
        SliderPane rate = fx(() -> rt.getNRTCanvas().getSliderPanes().iterator().next());
        fxRun(() -> rate.setValue(0.5));
        run(rt);
        fxRun(() -> app.findInCurrent("T").setCode("S/4"));

        Button reload = node(rt, "reload");
        fxRun(reload::fire);
        settle();
        assertEquals("0", text(rt, "current"));
        assertEquals(25, value(rt, "T"), 1e-9);
        assertEquals(0.5, fx(() -> rt.getNRTCanvas().getSliderPanes().iterator().next().getValue()), 1e-9);

        run(rt);
        assertEquals(decay(0.1), value(rt, "S"), 1e-9);
        assertEquals(decay(0.1) / 4, value(rt, "T"), 1e-9);
    }

    /** The start, end and dt fields and the method box set the clock of the next run. */
    @Test
    @SuppressWarnings("unchecked")
    void clockFieldsAndMethodChangeTheRun() throws Exception {
        NRTMain rt = open();
        NumberField end = node(rt, "end"), dt = node(rt, "dt");
        ComboBox<Clock.Method> method = node(rt, "methodBox");

        fxRun(() -> {
            end.setText("10");
            end.fireEvent(new ActionEvent());
            dt.setText("0.25");
            method.setValue(Clock.Method.RK4);
            dt.fireEvent(new ActionEvent());
        });
        run(rt);
        assertEquals("10", text(rt, "current"));
        assertEquals(100 * Math.exp(-2), value(rt, "S"), 1e-5);

        fxRun(() -> method.setValue(Clock.Method.RK2));
        fxRun(() -> {
            dt.setText("1");
            dt.fireEvent(new ActionEvent());
        });
        run(rt);
        assertEquals(100 * Math.pow(1 - 0.2 + 0.02, 10), value(rt, "S"), 1e-9);

        fxRun(() -> method.setValue(Clock.Method.Discrete));
        assertTrue(fx(dt::isDisabled));
        fxRun(() -> end.fireEvent(new ActionEvent()));
        run(rt);
        assertEquals(100 * Math.pow(0.8, 10), value(rt, "S"), 1e-9);
        assertEquals(Clock.Method.Discrete, fx(() -> rt.getClockParams().getMethod()));
    }

    /** A model whose equation names nothing known is reported by the builder's Run, and no runtime opens. */
    @Test
    void aScriptErrorIsReportedAndNothingRuns() throws Exception {
        app = openMainWindow();
        File file = model(RuntimeTestSupport.folder("controls"), DECAY.replace(">S/2</Term>", ">S + nosuch</Term>"), "");
        fxRun(() -> app.openProjectFile(file));
        Button launch = (Button) fx(() -> app.getPrimaryStage().getScene().lookup("#launchBut"));
        CompletableFuture<Void> pressed = later(launch::fire);
        Window error = window(titled("Error"));
        DialogPane pane = (DialogPane) fx(() -> error.getScene().getRoot());
        assertTrue(fx(pane::getHeaderText).startsWith("Script Error in T"), fx(pane::getHeaderText));
        assertTrue(fx(pane::getContentText).contains("\"nosuch\" is not defined"), fx(pane::getContentText));
        press(error, ButtonType.OK);
        awaitQuit(pressed);
        assertFalse(fx(() -> app.getRuntime().isShowing()));
    }

    /**
     * A vector stock drained by a flow that reads the term k, which fails from time 1 on: the run
     * ends with the one report of k's error, and the flow adds none of its own.
     */
    @Test
    void aScriptErrorUnderAVectorFlowIsReportedOnce() throws Exception {
        app = openMainWindow();
        NRTMain rt = launch(app, model(RuntimeTestSupport.folder("controls"), """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <project enableR="false" name="Vec" paramIdx="0">
                    <clockParams bot="0.0" delay="0" delta="1" method="Euler" top="5.0"/>
                    <paramSet name="Param_set_1"/>
                    <capsule mainCapsule="true" name="Vec">
                        <components>
                            <State history="100" initial="[100, 50, 10]" typeOf="STOCK" vector="true" dimension="3" name="V" nameBase="State" x="130" y="120">0</State>
                            <Flow biflow="false" InFlow="V" name="F" nameBase="Flow" x="250" y="120" cInX="190" cInY="122" cOutX="326" cOutY="122">k * 10</Flow>
                            <Term name="k" nameBase="Term" x="370" y="120">TIME() &gt;= 1 ? nosuch : 0.2</Term>
                        </components>
                        <bindings/>
                        <connection source="F" target="V" direction="In"><mline color="#4b87cb"/></connection>
                        <connection source="F" target="F_#Out#" direction="Out"><mline color="#4b87cb"/></connection>
                        <connection source="k" target="F" conArrow="true"><mline color="#4b87cb"/></connection>
                    </capsule>
                    <rtParams height="700.0" inputColumnSize="3" splitLocation="0.2" width="1150.0"/>
                </project>
                """, ""));
        click(rt, "run");
        Window error = window(titled("Error"));
        String header = fx(((DialogPane) error.getScene().getRoot())::getHeaderText);
        assertTrue(header.startsWith("Script Error in k"), header);
        press(error, ButtonType.OK);
        until("the failed run's thread ended", () -> !RuntimeTestSupport.running("MIRITO.Clock$ClockRun"));
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(titled("Error"))));
    }
}
