/*
 * Builds small simulation models and advances them with a Clock, either wiring Stock, Flow, Term
 * and pin components into a Capsule by hand or generating the Capsule with SimGen from a
 * JavaScript file under the working directory's js folder. Every test resets its Clock on the
 * top-level capsule before calling step or run. Nested models pass values inward through InPin
 * expressions of the form "Super.name", which name a component of the enclosing capsule. Results
 * are printed as the time followed by stock values, or taken from a collector component.
 */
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

public class Test {
	
	/**
	 * Growth model where the stock's own expression is r * pop with r = 0.1 and a starting value
	 * of 1.0; no Flow is involved.
	 */
	public static void test0() throws ScriptException {
		
		Stock pop = new Stock("pop");
		Term r = new Term("r");
		pop.setInitial("1.0");
		pop.setExp("r * pop");
		r.setExp("0.1");
		
		Capsule popmod =
			new Capsule("popmod", Arrays.asList(new CompProto[] { pop, r }));
		
		Clock clock = new Clock(0.0, 12.0, 0.1, "RK4");
		clock.reset(popmod);
		
		// 120 steps of dt 0.1 from 0.0 cover the 12.0 range when each step advances current by dt.
		for (int i = 0; i < 120; i++) {
			clock.step();
			System.out.println(clock.current + " " + pop.value());
		}
	}
	
	/**
	 * Same growth model as test0, but the rate enters pop through the births Flow, whose third
	 * constructor argument is pop and whose second is null.
	 */
	public static void test1() throws ScriptException {
		
		Clock clock = new Clock(0.0, 12.0, 0.1, "RK4");
		
		Stock pop = new Stock("pop");
		Term r = new Term("r");
		Flow births = new Flow("births", null, pop);
		
		pop.setInitial("1.0");
		r.setExp("0.1");
		births.setExp("r * pop");
		
		Capsule popmodel =
			new Capsule("popmodel", Arrays.asList(
					new CompProto[] { pop, births, r }));
		
		clock.reset(popmodel);
		
		// The loop keeps stepping while current is at most hi - dt; with hi 12.0 and dt 0.1 that
		// test is against 11.9.
		while(clock.current <= clock.hi - clock.dt) {
			clock.step();
			System.out.println(clock.current + "  " +
							   ((Stock) popmodel.get("pop")).value());
		}
	}
	
	/**
	 * popmod holds pop and the pin rin, and is itself a member of popmoddemo, which holds r.
	 */
	public static void test2() throws ScriptException {
		
		Clock clock = new Clock(0.0, 100.0, 0.1, "RK4");
		
		Stock pop = new Stock("pop");
		InPin rin = new InPin("rin");
		
		pop.setInitial("1.0");
		pop.setExp("rin * pop");
		// Super.r names the Term r declared in popmoddemo, the capsule that contains popmod.
		rin.setExp("Super.r");
		
		Capsule popmod =
			new Capsule("popmod", Arrays.asList(
					new CompProto[] { pop, rin }));
		
		Term r = new Term("r");
		r.setExp("0.1");
		
		Capsule popmoddemo =
			new Capsule("popmoddemo", Arrays.asList(
					new CompProto[] { popmod, r }));
		
		clock.reset(popmoddemo);
		
		while(clock.current <= clock.hi - clock.dt) {
			clock.step();
			System.out.println(clock.current + " " + pop.value());
		}
	}
	
	/**
	 * Predator-prey model packed into lotka_chip, which takes every rate and starting value
	 * through an InPin and exposes both stocks through OutPins; LotkaDemo wraps it and supplies
	 * the numbers as Terms.
	 */
	public static void test3() throws ScriptException {
		
		Stock predator = new Stock("predator");
		Stock prey = new Stock("prey");
		
		// Following test1's pattern, a stock in the second argument is drained and one in the
		// third is fed: death drains predator, eating feeds predator, predation drains prey,
		// births feeds prey.
		Flow death = new Flow("death", predator, null);
		Flow eating = new Flow("eating", null, predator);
		Flow predation = new Flow("predation", prey, null);
		Flow births = new Flow("births", null, prey);
		
		InPin r = new InPin("r");
		InPin g = new InPin("g");
		InPin c = new InPin("c");
		InPin m = new InPin("m");
		InPin init_pred = new InPin("init_pred");
		InPin init_prey = new InPin("init_prey");
		
		OutPin prey_out = new OutPin("prey_out");
		OutPin pred_out = new OutPin("pred_out");
		
		predator.setInitial("init_pred");
		prey.setInitial("init_prey");
		
		death.setExp("m * predator");
		eating.setExp("c * predation");
		// At the start, with both stocks at 100: predation = 0.002 * 100 * 100 = 20, births = 0.25
		// * 100 = 25, death = 0.1 * 100 = 10, eating = 0.5 * 20 = 10, so prey changes by 25 - 20 =
		// 5 and predator by 10 - 10 = 0.
		predation.setExp("(g * prey) * predator");
		births.setExp("r * prey");
		
		r.setExp("Super.r");
		c.setExp("Super.c");
		g.setExp("Super.g");
		m.setExp("Super.m");
		init_prey.setExp("Super.init_prey");
		init_pred.setExp("Super.init_pred");
		
		prey_out.setExp("prey");
		// This expression names the stock "predator" in this capsule.
		pred_out.setExp("predator");
		
		
		Capsule lotka_chip = new Capsule(
				"lotka_chip", Arrays.asList(
						new CompProto[] {
						predator, prey, death, eating, predation, births,
						r, g, c, m, init_prey, init_pred,
						prey_out, pred_out }));
		
		// Each Term carries the name that one of the chip's "Super." expressions looks up.
		Term init_pred_d = new Term("init_pred");
		Term init_prey_d = new Term("init_prey");
		Term m_d = new Term("m");
		Term c_d = new Term("c");
		Term g_d = new Term("g");
		Term r_d = new Term("r");
		
		init_pred_d.setExp("100");
		init_prey_d.setExp("100");
		m_d.setExp("0.1");
		c_d.setExp("0.5");
		g_d.setExp("0.002");
		r_d.setExp("0.25");
		
		Capsule LotkaDemo = new Capsule("LotkaDemo", 
				Arrays.asList(
						new CompProto[] {
						lotka_chip, init_pred_d, init_prey_d, m_d, c_d, g_d, r_d
						}));
		
		Clock clock = new Clock(0.0, 100.0, 0.5, "RK4");
		clock.reset(LotkaDemo);
		
		// Prints the state once before the first step, so the starting values appear in the
		// output.
		System.out.println(clock.current + " " + predator.value() + " " +
				           prey.value());
		while(clock.current <= clock.hi - clock.dt) {
			clock.step();
			System.out.println(clock.current + " " + predator.value() + " " +
			           prey.value());
		}
	}
	
	
	/**
	 * Reads js/lotka.js relative to the user.dir property into one string and generates the model
	 * from it; the stocks are then looked up as "Predator" and "Prey".
	 */
	public static void test4() throws ScriptException, IOException {
		
		String user = System.getProperty("user.dir");
		
		File lotka = new File(user, "js/lotka.js");

		BufferedReader in = new BufferedReader(new FileReader(lotka));
		
		String line;
		StringBuffer script = new StringBuffer();
		// readLine drops line terminators, so a newline is appended after each line to keep the
		// script's lines apart.
		while((line = in.readLine()) != null)
			script.append(line).append("\n");
		in.close();
		
		Capsule lotkaModel = (Capsule) SimGen.generate(Engine.engine, script.toString(), null);
		
		Clock clock = new Clock(0.0, 100.0, 0.5, "RK4");
		clock.reset(lotkaModel);
		
		// Values are printed before each step and once more after the loop, so both the first and
		// the last time points are printed.
		while(clock.current <= clock.hi - clock.dt) {
			System.out.println(clock.current + " " +
					((Stock) lotkaModel.get("Predator")).value() + " " +
					((Stock) lotkaModel.get("Prey")).value());
			clock.step();
		}
		
		System.out.println(clock.current + " " +
				((Stock) lotkaModel.get("Predator")).value() + " " +
				((Stock) lotkaModel.get("Prey")).value());
	}
	
	
	/**
	 * Generates the model straight from a FileReader and then takes clock settings from
	 * SimGen.lastClockParams, read after generate returns.
	 */
	public static void test5() throws ScriptException, IOException {
		
		String user = System.getProperty("user.dir");
		
		File lotka = new File(user, "js/lotkademo.js");

		Capsule lotkaModel = SimGen.generate(Engine.engine,
				                             new FileReader(lotka), null);

		@SuppressWarnings("unchecked")
		Map<String, Object> clockParams = SimGen.lastClockParams;
		
		// Use the clock settings from the script if it defined any
		Clock clock = (clockParams != null)
				      ? new Clock(ClockParams.mapToParams(clockParams))
				      : new Clock(10.0, 200.0, 0.5, "RK4");
		
		clock.reset(lotkaModel);
		
		// run advances the whole simulation; this test prints nothing itself.
		clock.run();
	}
	
	
	
	/**
	 * Generates the model from js/simplepop.js, calls run, and then prints the pop stock through
	 * the manual stepping loop.
	 */
	public static void test6() throws ScriptException, IOException {
		
		String user = System.getProperty("user.dir");
		
		File simplePopProg = new File(user, "js/simplepop.js");
		Capsule simplePop = SimGen.generate(Engine.engine,
				                            new FileReader(simplePopProg), null);
		
		Clock clock = new Clock(0.0, 100.0, 0.5, "RK4");
		clock.reset(simplePop);
		clock.run();
		
		while(clock.current <= clock.hi - clock.dt) {
			System.out.println(clock.current + " " +
					           ((Stock) simplePop.get("pop")).value());
			clock.step();
		}
		
		System.out.println(clock.current + " " +
				           ((Stock) simplePop.get("pop")).value());
	}
	
	
	public static void test7() throws ScriptException, IOException {
		
		String user = System.getProperty("user.dir");
		
		File test = new File(user, "js/test.js");
		Capsule simplePop = SimGen.generate(Engine.engine,
				                            new FileReader(test), null);
		Clock clock = new Clock(0.0, 100.0, 0.5, "RK4");
		clock.reset(simplePop);
		clock.run();
		
		// The result comes from the component named rept, cast to PL_Collector, whose outpt value
		// is printed.
		System.out.println(((PL_Collector) simplePop.get("rept")).outpt.value());
	}
	
	
	public static void test8() throws ScriptException, IOException {
		
		String user = System.getProperty("user.dir");
		
		File test = new File(user, "js/simplepopdemo.js");
		Capsule simplePopDemo = SimGen.generate(Engine.engine,
				                            new FileReader(test), null);
		Clock clock = new Clock(0.0, 100.0, 0.5, "RK4");
		clock.reset(simplePopDemo);
		clock.run();

		System.out.println(((PL_Collector) simplePopDemo.get("rept")).outpt.value());
	}
	
	
	/**
	 * Uses the "Euler" method over 0.0 to 10.0 with dt 0.1 and prints only the time after each
	 * step.
	 */
	public static void test9() throws ScriptException, IOException {
		
		String user = System.getProperty("user.dir");
		
		File test = new File(user, "js/test1.js");
		Capsule simplePop = SimGen.generate(Engine.engine,
				                            new FileReader(test), null);
		Clock clock = new Clock(0.0, 10.0, 0.1, "Euler");
		clock.reset(simplePop);
		
		while(clock.current <= clock.hi - clock.dt) {
			clock.step();
			System.out.println(clock.current);
		}
		
	}
	
	
	/**
	 * Generates the model from js/test2.js and resets an Euler clock on it without stepping.
	 */
	public static void test10() throws ScriptException, IOException {
		
		String user = System.getProperty("user.dir");
		
		File test = new File(user, "js/test2.js");
		Capsule simplePop = SimGen.generate(Engine.engine,
				                            new FileReader(test), null);
		Clock clock = new Clock(0.0, 10.0, 0.1, "Euler");
		clock.reset(simplePop);
	}
	
	
	
	/**
	 * Runs test10 alone.
	 */
	public static void main(String[] args) throws ScriptException, IOException {
		test10();
	}
}
