package MIRITO;

import MIRITO.comp.Capsule;
import MIRITO.comp.ClockedChip;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Integrator;

import javax.script.ScriptException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Drives a ClockedChip. run() blocks the caller until the stepping thread finishes.
 */
public class CCClock extends Clock {
	ClockedChip cccap;

	public CCClock(ClockParams clockParams) {
		super(clockParams.getLo(), clockParams.getHi(), clockParams.getDt(), clockParams.getMethod().toString());
	}

	@Override
	public void reset(Capsule cap) throws ScriptException {
		super.reset1(cap);
		// The capsule must be a ClockedChip, or this cast throws.
		cccap = (ClockedChip) cap;
	}

	@Override
	public void run() {
		SynchClockRun runner = new SynchClockRun();
		SynchRun srun = new SynchRun(runner);
		srun.go();
	}

	@Override
	public void singleStep() throws ScriptException {
		try {
    		cap.preProcess(current); // Like start from beginning.
    		
    		switch(this.method) {
     		case Discrete:
    		case Euler:
    		    cccap.iterate1();
    	    	break;
    		case RK2:
    			for(Integrator.Epoch k : Integrator.Epoch.values()) {
    				epoch = k;
    				cccap.iterate1();
    				// RK2 evaluates only the stages up to Integrator.RK2.done(); RK4 uses every
    				// epoch.
    				if(k == Integrator.RK2.done()) {break;}
    			}
    			this.epoch = Integrator.Epoch.K0;
				break;
    		case RK4:
    			for(Integrator.Epoch k : Integrator.Epoch.values()) {
    				epoch = k;
    				cccap.iterate1();
    			}
    			this.epoch = Integrator.Epoch.K0;
    			break;
    		}
            
    		current += dt; // For the next round.
    		
    		cccap.postProcess(current);
    		
    		// Stops once no full step is left: with hi 1 and dt 0.25, it terminates when current
    		// reaches 1.0.
    		if(current > hi - dt) {
    			this.getCap().terminate();
    		}    		    		
            
		} catch (ScriptException e) {
				if(frame != null) {
					JOptionPane.showMessageDialog((JFrame) frame, control.clean(e.getMessage()),
							"Execution Error", JOptionPane.ERROR_MESSAGE);
				}
			throw e;
		}
	}

	class SynchClockRun extends Thread {
    	private SynchRun synchRun = null;
    	private RuntimeException failure = null;
    	
    	@Override
    	public void run() {
    		while(current <= hi - dt) {
    			try {
					singleStep();
				} catch (ScriptException e) {
					e.printStackTrace();
					try {
						getCap().stop();
					} catch (ScriptException e1) {
						e1.printStackTrace();
					}
					synchRun.done();
					return;
				} catch (RuntimeException e) {
					// Handed to the caller waiting in go(), which throws it on.
					failure = e;
					synchRun.done();
					return;
				}
    			Thread.yield();
    		}
    		synchRun.done();
    	}
    }

	private class SynchRun {
		private SynchClockRun run;
		
		public SynchRun(SynchClockRun run) {
			this.run = run;
			run.synchRun = this;
		}
		/**
		 * Starts the stepping thread, then waits for that thread to call done().
		 */
		public synchronized void go() {
			getCap().restart();
			run.start();
			try {
				wait();
			} catch(InterruptedException e) {}
			if (run.failure != null) throw run.failure;
		}
		public synchronized void done() {
			notify();
		}
	}
	
}
