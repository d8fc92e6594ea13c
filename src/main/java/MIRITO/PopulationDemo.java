package MIRITO;

import MIRITO.comp.Capsule;
import MIRITO.comp.CompProto;
import MIRITO.comp.Flow;
import MIRITO.comp.InPin;
import MIRITO.comp.OutPin;
import MIRITO.comp.Stock;
import MIRITO.comp.Term;
import MIRITO.comp.plugin.PL_Collector;
import MIRITO.comp.util.ClockParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.script.ScriptException;

//------------------------
// a number of testing utilities
public final class PopulationDemo {
	/**
	 * Build a simple population growth model from a Stock and a Term and print
	 * the population at each step.
	 */
	private static void runSimplePopulation() throws ScriptException {
		Stock pop = new Stock("pop");
		Term r = new Term("r");
		pop.setInitial("1.0");
		pop.setExp("r * pop");
		r.setExp("0.1");
		// Both pop and r go in the same Capsule so that the name "r" in pop's expression resolves
		// to the Term.
		Capsule model = new Capsule("popmod", Arrays.asList(new CompProto[]{pop, r}));
		Clock sim = new Clock(0.0, 12.0, 0.1, "RK4");
		sim.reset(model);
		// With dt 0.1, 120 steps cover the span from 0.0 to 12.0, one printed line per step.
		for (int i = 0; i < 120; ++i) {
			sim.step();
			System.out.println(sim.current + " " + pop.value());
		}
	}

	/**
	 * Build a population growth model in which a births Flow feeds the Stock,
	 * and print the population at each step.
	 */
	private static void runBirthFlowPopulation() throws ScriptException {
		Clock sim = new Clock(0.0, 12.0, 0.1, "RK4");
		Stock pop = new Stock("pop");
		Term r = new Term("r");
		// The first Flow argument is the Stock drained and the second the Stock filled. A null
		// source means births enter pop from outside the model.
		Flow births = new Flow("births", null, pop);
		pop.setInitial("1.0");
		r.setExp("0.1");
		births.setExp("r * pop");
		Capsule model = new Capsule("popmodel", Arrays.asList(new CompProto[]{pop, births, r}));
		sim.reset(model);
		// The loop runs while one more full step of dt still fits before hi. current is an
		// accumulated double, so the exact step count can shift by one near the end.
		while (sim.current <= sim.hi - sim.dt) {
			sim.step();
			System.out.println(sim.current + "  " + ((Stock) model.get("pop")).value());
		}
	}

	/**
	 * Build a nested population growth model. This demonstrates how a Capsule
	 * can act as a component in a larger model and bind values to its
	 * variables through an InPin.
	 */
	private static void runInPinPopulation() throws ScriptException {
		Clock sim = new Clock(0.0, 100.0, 0.1, "RK4");
		Stock pop = new Stock("pop");
		InPin rin = new InPin("rin");
		pop.setInitial("1.0");
		pop.setExp("rin * pop");
		// "Super.r" is resolved in the enclosing capsule. That is why the Term r sits in
		// popmoddemo rather than in popmod.
		rin.setExp("Super.r");
		Capsule popmod = new Capsule("popmod", Arrays.asList(new CompProto[]{pop, rin}));
		Term r = new Term("r");
		r.setExp("0.1");
		// popmod is a component of popmoddemo, and resetting the outer capsule also sets up the
		// nested one.
		Capsule popmoddemo = new Capsule("popmoddemo", Arrays.asList(new CompProto[]{popmod, r}));
		sim.reset(popmoddemo);
		while (sim.current <= sim.hi - sim.dt) {
			sim.step();
			System.out.println(sim.current + " " + pop.value());
		}
	}

	/**
	 * Build a Lotka Volterra model. This illustrates how to build a hierarchical
	 * model where the initial conditions of the populations and the parameters
	 * for the differential equations are supplied by the enclosing capsule
	 * through InPins, and values are exposed through OutPins.
	 */
	private static void runLotkaVolterra() throws ScriptException {
		Stock predator = new Stock("predator");
		Stock prey = new Stock("prey");
		// death only drains predator and eating only fills it. predation only drains prey and
		// births only fills it.
		Flow death = new Flow("death", predator, null);
		Flow eating = new Flow("eating", null, predator);
		Flow predation = new Flow("predation", prey, null);
		Flow birth = new Flow("births", null, prey);
		InPin r = new InPin("r");
		InPin g = new InPin("g");
		InPin c = new InPin("c");
		InPin m = new InPin("m");
		InPin inpred = new InPin("init_pred");
		InPin inprey = new InPin("init_prey");
		OutPin outer = new OutPin("prey_out");
		OutPin outpr = new OutPin("pred_out");
		// The initial values name InPins, so they are taken from the enclosing capsule when the
		// model is reset.
		predator.setInitial("init_pred");
		prey.setInitial("init_prey");
		death.setExp("m * predator");
		eating.setExp("c * predation");
		predation.setExp("(g * prey) * predator");
		birth.setExp("r * prey");
		r.setExp("Super.r");
		c.setExp("Super.c");
		g.setExp("Super.g");
		m.setExp("Super.m");
		inprey.setExp("Super.init_prey");
		inpred.setExp("Super.init_pred");
		outer.setExp("prey");
		outpr.setExp("predator");
		Capsule LotkaBase = new Capsule("lotka_chip", Arrays.asList(new CompProto[]{predator, prey, death, eating,
				predation, birth, r, g, c, m, inprey, inpred, outer, outpr}));
		// These Term names must match the Super.* names read by the InPins of lotka_chip, or the
		// bindings have nothing to resolve to.
		Term init_pred = new Term("init_pred");
		Term init_prey = new Term("init_prey");
		Term mm = new Term("m");
		Term cc = new Term("c");
		Term gg = new Term("g");
		Term rr = new Term("r");
		init_pred.setExp("100");
		init_prey.setExp("100");
		mm.setExp("0.1");
		cc.setExp("0.5");
		gg.setExp("0.002");
		rr.setExp("0.25");
		Capsule LotkaDemo = new Capsule("LotkaDemo",
				Arrays.asList(new CompProto[]{LotkaBase, init_pred, init_prey, mm, cc, gg, rr}));
		Clock sim = new Clock(0.0, 100.0, 0.5, "RK4");
		sim.reset(LotkaDemo);
		// This prints the state at the start time before any step, so the initial conditions
		// appear in the output.
		System.out.println(sim.current + " " + predator.value() + " " + prey.value());
		while (sim.current <= sim.hi - sim.dt) {
			sim.step();
			System.out.println(sim.current + " " + predator.value() + " " + prey.value());
		}
	}

	/**
	 * Execute a Lotka Volterra model described in JavaScript in js/lotka.js
	 * under the working directory and print the predator and prey values at
	 * each step.
	 */
	private static void runLotkaScript() throws ScriptException, IOException {
		String curDir = System.getProperty("user.dir");
		File inputf = new File(curDir, "js/lotka.js");
		BufferedReader inputf1 = new BufferedReader(new FileReader(inputf));
		StringBuffer buf = new StringBuffer();
		String line;
		while ((line = inputf1.readLine()) != null) {
			// readLine strips line terminators. Adding them back keeps the script's line
			// structure, so a line ending in a comment does not swallow the next line.
			buf.append(line).append("\n");
		}
		inputf1.close();
		Capsule model = (Capsule) ModelLoader.loadSimulator(Engine.engine, buf.toString(), null);
		Clock clk = new Clock(0.0, 100.0, 0.5, "RK4");
		clk.reset(model);
		// Here the state is printed before each step. The print after the loop adds the final
		// state.
		while (clk.current <= clk.hi - clk.dt) {
			System.out.println(clk.current + " " + ((Stock) model.get("Predator")).value() + " "
					+ ((Stock) model.get("Prey")).value());
			clk.step();
		}
		System.out.println(clk.current + " " + ((Stock) model.get("Predator")).value() + " "
				+ ((Stock) model.get("Prey")).value());
	}


	/**
	 * Execute the model described in js/lotkademo.js, using the clock
	 * parameters provided by the script when present and defaults otherwise.
	 */
	private static void runLotkaDemoScript() throws ScriptException, IOException {
		String curDir = System.getProperty("user.dir");
		File inputf = new File(curDir, "js/lotkademo.js");
		FileReader inputf1 = new FileReader(inputf);
		// The reader is handed to the loader and is not closed here.
		Capsule model = ModelLoader.loadCapsule(Engine.engine, inputf1, null);
		// CLOCK_PARAMS is read from ModelLoader after loading. When it is null, the fixed defaults
		// from 10.0 to 200.0 with dt 0.5 are used instead.
		Map clkprs = ModelLoader.CLOCK_PARAMS;
		Clock clk = clkprs != null ? new Clock(ClockParams.mapToParams(clkprs)) : new Clock(10.0, 200.0, 0.5, "RK4");
		clk.reset(model);
		clk.run();
	}


	/**
	 * Execute a population model described in JavaScript in js/simplepop.js
	 * under the working directory.
	 */
	private static void runSimplePopScript() throws ScriptException, IOException {
		String curDir = System.getProperty("user.dir");
		File inputf = new File(curDir, "js/simplepop.js");
		Capsule model = ModelLoader.loadCapsule(Engine.engine, new FileReader(inputf), null);
		Clock sim = new Clock(0.0, 100.0, 0.5, "RK4");
		sim.reset(model);
		sim.run();
		while (sim.current <= sim.hi - sim.dt) {
			System.out.println(sim.current + " " + ((Stock) model.get("pop")).value());
			sim.step();
		}
		System.out.println(sim.current + " " + ((Stock) model.get("pop")).value());
	}

	/**
	 * Use a JavaScript model with reporting statements.
	 */
	private static void runTestScriptReport() throws ScriptException, IOException {
		String curDir = System.getProperty("user.dir");
		File inputf = new File(curDir, "js/test.js");
		Capsule model = ModelLoader.loadCapsule(Engine.engine, new FileReader(inputf), null);
		Clock sim = new Clock(0.0, 100.0, 0.5, "RK4");
		sim.reset(model);
		sim.run();
		// The collector's output is read only after run has finished, so it holds what was
		// gathered over the whole run.
		System.out.println(((PL_Collector) model.get("rept")).outpt.value());
	}

	/**
	 * Use a JavaScript model with reporting statements.
	 */
	private static void runSimplePopDemoScript() throws ScriptException, IOException {
		String curDir = System.getProperty("user.dir");
		File inputf = new File(curDir, "js/simplepopdemo.js");
		Capsule model = ModelLoader.loadCapsule(Engine.engine, new FileReader(inputf), null);
		Clock sim = new Clock(0.0, 100.0, 0.5, "RK4");
		sim.reset(model);
		sim.run();
		// The model must contain a component named "rept" that is a PL_Collector, or this cast
		// fails.
		System.out.println(((PL_Collector) model.get("rept")).outpt.value());
	}

	private static void runEulerTest() throws ScriptException, IOException {
		String curDir = System.getProperty("user.dir");
		File inputf = new File(curDir, "js/test1.js");
		Capsule model = ModelLoader.loadCapsule(Engine.engine, new FileReader(inputf), null);
		// This run uses the Euler method with dt 0.1, and only the time is printed at each step.
		Clock sim = new Clock(0.0, 10.0, 0.1, "Euler");
		sim.reset(model);
		while (sim.current <= sim.hi - sim.dt) {
			sim.step();
			System.out.println(sim.current);
		}
	}
	/**
	 * This method only loads and resets the model; it never steps the clock.
	 */
	public static void initTest2Script () throws ScriptException, IOException {
		String curDir = System.getProperty("user.dir");
		File inputf = new File(curDir, "js/test2.js");
		Capsule driver = ModelLoader.loadCapsule (Engine.engine, new FileReader (inputf), null);
		Clock clk = new Clock (0.0, 10.0, 0.1, "Euler");
		clk.reset (driver);
	}
	private static void initTest2Euler () throws ScriptException, IOException {
		String curDir = System.getProperty("user.dir");
		File inputf = new File(curDir, "js/test2.js");
		Capsule driver = ModelLoader.loadCapsule (Engine.engine, new FileReader (inputf), null);
		Clock clk = new Clock (0.0, 10.0, 0.1, "Euler");
		clk.reset (driver);
	}
}
