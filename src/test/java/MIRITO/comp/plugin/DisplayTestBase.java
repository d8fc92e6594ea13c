package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.ModelLoader;
import MIRITO.comp.Capsule;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.MIRITOFrame;
import MIRITO.display.JNCanvasPanel;
import MIRITO.display.JNSFXPanelFX;
import nova.AppTestBase;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs a schema script the way the runtime does: ModelLoader builds the capsule (each display
 * plugin hands its panel to {@link Controller#addToCanvas}), a Clock resets it (prereset, reset)
 * and single-steps it (strobe). The panels are shown in a window on the FX thread.
 */
abstract class DisplayTestBase implements Controller, MIRITOFrame {
	static final File SHOTS = new File("target/display-shots");
	private static boolean fxStarted = false;

	protected Capsule cap;
	protected Clock clock;
	protected final Map<String, JNCanvasPanel> panels = new LinkedHashMap<>();
	protected final List<String> errors = new ArrayList<>();
	private FlowPane canvas;
	private Scene scene;
	private Stage stage;
	private ClockParams params;

	@BeforeAll
	static synchronized void startFX() throws Exception {
		if (fxStarted) return;
		// Under Xvfb (Mesa) prism refuses es2 unless forced, and the sw pipeline draws no 3D.
		if (System.getProperty("prism.forceGPU") == null) System.setProperty("prism.forceGPU", "true");
		CountDownLatch up = new CountDownLatch(1);
		try {
			Platform.startup(up::countDown);
		} catch (IllegalStateException alreadyStarted) { // by another test class in this JVM
			up.countDown();
		}
		assertTrue(up.await(30, TimeUnit.SECONDS), "FX toolkit did not start");
		Platform.setImplicitExit(false);
		fxStarted = true;
	}

	/** Loads the script in a fresh engine, resets the model and shows the displays. */
	protected Capsule load(String script) throws Exception {
		Engine.empty();
		Engine.init();
		fx(() -> {
			canvas = new FlowPane(8, 8);
			canvas.setStyle("-fx-background-color: #eeeeee; -fx-padding: 8;");
			scene = new Scene(canvas, 1260, 880);
			stage = new Stage();
			stage.setScene(scene);
			stage.show();
		});
		cap = ModelLoader.loadCapsule(Engine.engine, new StringReader(script), this);
		cap.addGlobal();
		params = ClockParams.mapToParams(ModelLoader.CLOCK_PARAMS);
		clock = new Clock(params);
		clock.setFrame(this);
		clock.setControl(this);
		cap.setController(this);
		cap.setSilent(false);
		clock.reset(cap);
		settle();
		return cap;
	}

	/**
	 * Loads the script with no controller, as the headless runs load one, and resets it: the first
	 * display is built and put on no canvas.
	 */
	protected void builtWithoutController(String script, double stop) throws Exception {
		Engine.empty();
		Engine.init();
		cap = (Capsule) ModelLoader.loadSimulator(Engine.engine, script, null);
		new Clock(0.0, stop, 1.0, "Euler").reset(cap);
		assertNotNull(field(cap.dispplugins[0], "panel"));
		assertTrue(panels.isEmpty(), panels.toString());
	}

	protected void step(int n) throws Exception {
		for (int i = 0; i < n; i++) clock.singleStep();
		settle();
	}

	/**
	 * Lets queued FX work (runLater) finish and a pulse lay out what changed; an animation of the
	 * last step is waited for by {@link #until} on the state it ends in.
	 */
	protected void settle() throws Exception {
		AppTestBase.settle();
	}

	/** Waits, pulse by pulse, until the condition holds on the FX thread; fails naming the state after 20 s. */
	protected static void until(String state, Callable<Boolean> condition) throws Exception {
		AppTestBase.until(state, condition);
	}

	/** The value of a model expression in the main capsule's scope. */
	protected Object eval(String expr) {
		return Engine.eval(expr, cap.scope);
	}

	protected double num(String expr) {
		return ((Number) eval(expr)).doubleValue();
	}

	@SuppressWarnings("unchecked")
	protected <T extends JNCanvasPanel> T panel(String name) {
		JNCanvasPanel p = panels.get("main." + name);
		assertNotNull(p, "no panel for " + name + " among " + panels.keySet());
		return (T) p;
	}

	/** Saves a PNG of the panel to target/display-shots/. */
	protected void shot(JNCanvasPanel p, String name) throws Exception {
		SHOTS.mkdirs();
		WritableImage img = call(() -> p.getNode().snapshot(new SnapshotParameters(), null));
		ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", new File(SHOTS, name + ".png"));
	}

	@AfterEach
	void tearDown() throws Exception {
		if (stage != null) fx(() -> stage.close());
		if (cap != null) cap.disposer();
	}

	static void fx(Runnable r) throws Exception {
		call(() -> { r.run(); return null; });
	}

	static <T> T call(Callable<T> c) throws Exception {
		if (Platform.isFxApplicationThread()) return c.call();
		Object[] out = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try { out[0] = c.call(); } catch (Throwable t) { out[1] = t; }
			done.countDown();
		});
		assertTrue(done.await(30, TimeUnit.SECONDS), "FX task timed out");
		if (out[1] instanceof Exception) throw (Exception) out[1];
		if (out[1] instanceof Error) throw (Error) out[1];
		@SuppressWarnings("unchecked") T t = (T) out[0];
		return t;
	}

	/** A field of the object (or one of its superclasses), read by reflection. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {}
		}
		throw new NoSuchFieldException(name + " in " + o.getClass());
	}

	static boolean sameColor(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed()) < 0.01 && Math.abs(a.getGreen() - b.getGreen()) < 0.01
				&& Math.abs(a.getBlue() - b.getBlue()) < 0.01;
	}

	// ---- Controller ----

	@Override
	public void addToCanvas(JNCanvasPanel p) {
		panels.put(p.getCompName(), p);
		new JNSFXPanelFX.Synch(() -> canvas.getChildren().add(p.getNode())).schedule();
	}

	@Override public Scene getMyScene() { return scene; }
	@Override public void setClockParams(ClockParams p) { params = p; }
	@Override public ClockParams getClockParams() { return params; }
	@Override public void setTime(Clock c) {}
	@Override public void setRun(Clock c) {}
	@Override public void clearRuns() {}
	@Override public void done() {}
	@Override public void setResettable() {}
	@Override public void resetControl() {}
	@Override public String clean(String trace) { return trace; }
	@Override public Object getCanvas() { return canvas; }

	@Override
	public ErrorReporter getErrorReporter() {
		return new ErrorReporter() {
			@Override public void reportError(String msg, String title) { errors.add(title + ": " + msg); }
			@Override public void reportError(Exception e, String msg) { errors.add(msg + ": " + e); }
		};
	}
}
