/*
 * Runs a simulation on a separate stepping thread while the caller blocks until that thread
 * finishes. run builds a step thread and a controller, the controller restarts the model, starts
 * the thread and waits on its own monitor, and the thread calls singleStep until the clock passes
 * its end, or an error stops the model, then notifies the controller. singleStep evaluates the
 * chip once per integration stage of the chosen method and then advances time by dt. The nested
 * controller also holds demo runners that build or load small models and drive a plain clock.
 */
package MIRITO;

import MIRITO.comp.Capsule;
import MIRITO.comp.ClockedChip;
import MIRITO.comp.CompProto;
import MIRITO.comp.Flow;
import MIRITO.comp.InPin;
import MIRITO.comp.OutPin;
import MIRITO.comp.Stock;
import MIRITO.comp.Term;
import MIRITO.comp.plugin.PL_Collector;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Integrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.script.ScriptException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class ThreadedClock extends Clock
{
	
	/**
	 * The same object as the capsule given to reset, kept with its chip type so the stepping calls
	 * are available; reset must precede singleStep.
	 */
	private ClockedChip chip;
	
	public ThreadedClock(ClockParams cp)
	{
		// The method enum is passed on as its name, which the parent constructor takes as a
		// string.
		super(cp.getLo(),cp.getHi(),cp.getDt(),cp.getMethod().toString());
	}
	
	@Override
	public final void reset(Capsule cap) throws ScriptException
	{	
		super.reset1(cap);	
		chip = (ClockedChip)cap;
	}
	
	@Override
	public final void run()
	{
		StepThread stepThread = new StepThread();
		RunController runController = new RunController(this,stepThread);
		runController.startAndWait();
	}
	
	@Override
	public final void singleStep() throws ScriptException
	{
		try{
			// Pre-processing sees the time before this step's advance.
			cap.preProcess(current);		
			switch(method){
				case Euler:
				case Discrete:
					chip.iterate1();
					break;
				case RK4:
					// RK4 evaluates the chip once for every epoch value, setting the epoch first
					// so each pass knows which stage it computes.
					for ( Integrator.Epoch e : Integrator.Epoch.values() ){
						epoch = e;
						chip.iterate1();
					}
					// Restores the first epoch so the next step, and any reader of the epoch
					// between steps, starts from stage K0.
					epoch = Integrator.Epoch.K0;
					break;
				case RK2:
					for ( Integrator.Epoch e : Integrator.Epoch.values() ){
						epoch = e;
						chip.iterate1();
						// RK2 stops once the epoch its integrator reports as final has been
						// evaluated, so only the leading epochs run.
						if ( e == Integrator.RK2.done() )
							break;
					}
					epoch = Integrator.Epoch.K0;
					break;
				default:
			}
			current += dt;
			// Post-processing sees the already advanced time.
			chip.postProcess(current);
			
			// Ends the model on the last step: with hi 12 and dt 0.1, the step that takes current
			// past 11.9 calls terminate.
			if ( current > hi - dt )
				this.getCap().terminate();
		}
		catch(ScriptException se){
			// A dialog is shown only when a frame is attached; the error is rethrown either way.
			if ( frame != null )
				JOptionPane.showMessageDialog((JFrame)frame,control.clean(se.getMessage()),"Execution Error",JOptionPane.ERROR_MESSAGE);

			throw se;
		}
	}
	
	final class StepThread extends Thread
	{
		private RunController controller = null;
		private ThreadedClock clock;
		
		StepThread()
		{
			super();
			clock = ThreadedClock.this;
		}
		
		@Override
		public final void run()
		{
			// Same bound as the termination test in singleStep, so the loop ends on the step that
			// terminates the model.
			while ( clock.current <= clock.hi - clock.dt )
			{
				try {
					clock.singleStep();
				} catch (ScriptException e) {
					e.printStackTrace();
					try {
						// On a failed step the model is stopped and the waiting controller is
						// released before the thread ends.
						clock.getCap().stop();
					} catch (ScriptException e1) {
						e1.printStackTrace();
					}
					controller.wakeUp();
					return;
				}
			
				// Gives other threads, such as a display, a chance to run between steps.
				Thread.yield();
			}
			
			// Releases the controller blocked in startAndWait once stepping ends normally.
			controller.wakeUp();
			
		}
		
		
	}
	
	public class RunController
	{

		private StepThread stepper;
		private ThreadedClock clock;
		
		public RunController(ThreadedClock clock,StepThread stepper)
		{
			this.clock = clock;
			this.stepper = stepper;
			// Links the thread back to this controller so it knows whom to wake; the no-argument
			// constructor leaves both fields null.
			stepper.controller = this;
		}
		
		public RunController()
		{
		}
		
		/**
		 * The monitor is held from the start of the stepper until wait releases it, so a
		 * synchronized wakeUp cannot notify before the wait begins and the signal is never lost.
		 */
		public synchronized final void startAndWait(){
			clock.getCap().restart();
			stepper.start();
			try {
				// An interrupt also ends the wait, returning while the stepper may still be
				// running.
				wait();

			} catch (InterruptedException e1) {
			}
		}
		
		/**
		 * Wakes the single caller waiting in startAndWait.
		 */
		public synchronized final void wakeUp(){
			notify();
		}
		
		// a few test cases
		
		private static void runPopulationDemo() throws ScriptException
		{
			// Single stock growing at rate r; 120 steps of 0.1 take the clock from 0 to 12.
			Stock pop = new Stock("pop");
			Term r = new Term("r");
			
			pop.setInitial("1.0");
			pop.setExp("r * pop");
			r.setExp("0.1");
			
			Capsule popmod = new Capsule("popmod",Arrays.asList(new CompProto[]{pop,r}));
			
			Clock c = new Clock(0.,12.,0.1,"RK4");
			
			c.reset(popmod);
			
			for ( int i = 0; i < 120; i++ ) 
			{
				c.step();
				System.out.println(c.current + " " + pop.value());
			}
				
		}
		
		private static void runFlowDemo() throws ScriptException
		{
			Clock c = new Clock(0.,12.,0.1,"RK4");
			
			Stock pop = new Stock("pop");
			Term r = new Term("r");
			// Growth moved into a flow into pop with no source stock.
			Flow f = new Flow("births",null,pop);
			
			pop.setInitial("1.0");
			r.setExp("0.1");
			f.setExp("r * pop");
			
			Capsule popmod = new Capsule("popmodel",Arrays.asList(new CompProto[]{pop,f,r}));
	
			c.reset(popmod);
			
			while ( c.current <= c.hi - c.dt  ){
			
				c.step();
				System.out.println(c.current + "  " + ((Stock) popmod.get("pop")).value());
			}
		}
		
		private static void runPinDemo() throws ScriptException
		{
			Clock c = new Clock(0.,100.,0.1,"RK4");
			
			// define the chip
			
			Stock pop = new Stock("pop");
			InPin rin = new InPin("rin");
			
			pop.setInitial("1.0");
			pop.setExp("rin * pop");
			// The rate is read from the enclosing capsule's r, defined in the outer demo capsule.
			rin.setExp("Super.r");
			
			Capsule popmod = new Capsule("popmod",Arrays.asList(new CompProto[]{pop,rin}));
			
			Term r1 = new Term("r");
			r1.setExp("0.1");
			
			Capsule popmoddemo = new Capsule("popmoddemo",Arrays.asList(new CompProto[]{popmod,r1}));
			
			c.reset(popmoddemo);
			
			while ( c.current <= c.hi - c.dt  ){
			
				c.step();
				System.out.println(c.current + " " + pop.value());
			}
				
		}
		
		private static void runLotkaDemo() throws ScriptException
		{

		    Stock predator = new Stock("predator");
		    Stock prey = new Stock("prey");	    
		    // Predator and prey stocks connected by four flows whose parameters arrive through
		    // input pins from the enclosing capsule; output pins expose both stocks.
		    Flow death = new Flow("death",predator,null);
		    Flow eating = new Flow("eating",null,predator);
		    Flow predation = new Flow("predation",prey,null);
		    Flow births = new Flow("births",null,prey);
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
		    predation.setExp("(g * prey) * predator");
		    births.setExp("r * prey");
		    
		    r.setExp("Super.r");
		    c.setExp("Super.c");
		    g.setExp("Super.g");
		    m.setExp("Super.m");
		    init_prey.setExp("Super.init_prey");
		    init_pred.setExp("Super.init_pred");
		    
		    prey_out.setExp("prey");
		    pred_out.setExp("predator");
		    
		    
		    Capsule lotka = new Capsule("lotka_chip",Arrays.asList(new CompProto[]{predator,prey,death,eating,predation,births,r,g,c,m,init_prey,init_pred,prey_out,pred_out}));
		    
		    Term init_pred_t = new Term("init_pred");
		    Term init_prey_t = new Term("init_prey");
		    Term m_t = new Term("m");
		    Term c_t = new Term("c");
		    Term g_t = new Term("g");
		    Term r_t = new Term("r");
		    
		    init_pred_t.setExp("100");
		    init_prey_t.setExp("100");
		    m_t.setExp("0.1");
		    c_t.setExp("0.5");
		    g_t.setExp("0.002");
		    r_t.setExp("0.25");
		    
		    // The outer capsule supplies the parameter terms the pins read through Super.
		    Capsule lotkademo = new Capsule("LotkaDemo",Arrays.asList(new CompProto[]{lotka,init_pred_t,init_prey_t,m_t,c_t,g_t,r_t}));

		    Clock clock = new Clock(0.,100.,0.5,"RK4");
		    clock.reset(lotkademo);
		    System.out.println(clock.current + " " + predator.value() + " " + prey.value());
		    while ( clock.current <= clock.hi - clock.dt ){	
		    	clock.step();
		    	System.out.println(clock.current + " " + predator.value() + " " + prey.value());
		    }
		    
		}
		
		private static void runLotkaScript() throws ScriptException,IOException
		{
			String cwd = System.getProperty("user.dir");
		    File in = new File(cwd,"js/lotka.js");
		    BufferedReader reader = new BufferedReader(new FileReader(in));
		    String line;
		    StringBuffer buf = new StringBuffer();
		    while ( (line = reader.readLine()) != null )
		    	buf.append(line).append("\n");
		    reader.close();	 
		    // Loads the model from the script text and prints each state before stepping, then the
		    // final state.
		    Capsule chip = (Capsule)ModelLoader.loadSimulator(Engine.engine,buf.toString(),null);

		    Clock clock = new Clock(0.,100.,0.5,"RK4");
		    clock.reset(chip);
		    
		    while ( clock.current <= clock.hi - clock.dt ){	
		    	System.out.println(clock.current + " " + ((Stock) chip.get("Predator")).value() + " " + ((Stock) chip.get("Prey")).value());
		    	clock.step();
		    }
		    
		    System.out.println(clock.current + " " + ((Stock) chip.get("Predator")).value() + " " + ((Stock) chip.get("Prey")).value());
		}
		
		private static void runLotkaDemoScript() throws ScriptException,IOException
		{
			String cwd = System.getProperty("user.dir");
		    File in = new File(cwd,"js/lotkademo.js");
		    FileReader reader = new FileReader(in);

		    Capsule demo = ModelLoader.loadCapsule(Engine.engine,reader,null);
		   
		    Map clockParams = ModelLoader.CLOCK_PARAMS;
		    // Uses clock settings loaded with the model when present, otherwise a default run from
		    // 10 to 200.
		    Clock clock = clockParams != null ? new Clock(ClockParams.mapToParams(clockParams))
		    		: new Clock(10.,200.,0.5,"RK4");
		    clock.reset(demo);
		    
		    clock.run();
		    
		}
		
		private static void runSimplePopScript() throws ScriptException,IOException
		{
			String cwd = System.getProperty("user.dir");
		    File in = new File(cwd,"js/simplepop.js");
		    FileReader reader = new FileReader(in);

		    Capsule chip = ModelLoader.loadCapsule(Engine.engine,reader,null);
	    		    
		    Clock clock = new Clock(0.,100.,0.5,"RK4");
		    clock.reset(chip);
		    // Runs the whole model first, so the loop that follows starts from the clock's state
		    // after that run.
		    clock.run();
		    
		    while ( clock.current <= clock.hi - clock.dt ){	
		    	System.out.println(clock.current + " " + ((Stock) chip.get("pop")).value());
		    	clock.step();
		    }
		    
		    System.out.println(clock.current + " " + ((Stock) chip.get("pop")).value());
		}
		
		private static void runTestScript() throws ScriptException,IOException
		{
			String cwd = System.getProperty("user.dir");
		    File in = new File(cwd,"js/test.js");
		    FileReader reader = new FileReader(in);

		    Capsule chip = ModelLoader.loadCapsule(Engine.engine,reader,null);
	    		    
		    Clock clock = new Clock(0.,100.,0.5,"RK4");
		    clock.reset(chip);
		    clock.run();
		    
		    // Prints the output collected by the rept component.
		    System.out.println(((PL_Collector)chip.get("rept")).outpt.value());
		    
		}
		
		private static void runSimplePopDemoScript() throws ScriptException,IOException
		{
			String cwd = System.getProperty("user.dir");
		    File in = new File(cwd,"js/simplepopdemo.js");
		    FileReader reader = new FileReader(in);

		    Capsule chip = ModelLoader.loadCapsule(Engine.engine,reader,null);
	    		    
		    Clock clock = new Clock(0.,100.,0.5,"RK4");
		    clock.reset(chip);
		    clock.run();
		    
		    System.out.println(((PL_Collector)chip.get("rept")).outpt.value());
		    
		}
		
		private static void runTest1Script() throws ScriptException,IOException
		{
			String cwd = System.getProperty("user.dir");
		    File in = new File(cwd,"js/test1.js");
		    FileReader reader = new FileReader(in);

		    Capsule chip = ModelLoader.loadCapsule(Engine.engine,reader,null);
	    		    
		    // Euler clock over 0 to 10, printing only the time after each step.
		    Clock clock = new Clock(0.,10.,0.1,"Euler");
		    clock.reset(chip);
		   	    
		    while ( clock.current <= clock.hi - clock.dt ){
		    	clock.step();
		    	System.out.println(clock.current);
		    }
		    
		}
		
		public static void runTest2() throws ScriptException,IOException
		{
			String cwd = System.getProperty("user.dir");
		    File in = new File(cwd,"js/test2.js");
		    FileReader reader = new FileReader(in);

		    // Only loads the model and resets a clock; no step is taken.
		    Capsule chip = ModelLoader.loadCapsule(Engine.engine,reader,null);
	    		    
		    Clock clock = new Clock(0.,10.,0.1,"Euler");
		    clock.reset(chip);  
		}
		
		private static void runTest2Setup() throws ScriptException,IOException
		{
			String cwd = System.getProperty("user.dir");
		    File in = new File(cwd,"js/test2.js");
		    FileReader reader = new FileReader(in);

		    // Same load and reset as runTest2, without stepping.
		    Capsule chip = ModelLoader.loadCapsule(Engine.engine,reader,null);
	    		    
		    Clock clock = new Clock(0.,10.,0.1,"Euler");
		    clock.reset(chip);  
		}
		
	}// END RunController

}// END ThreadedClock
