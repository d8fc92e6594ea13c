package nova.runtime.view;

import java.util.function.Consumer;

import nova.model.analytics.NMAnalytic;

/**
 * The interface to tie an analytic tool to its model.
 */
public interface AnalyticTool {
	
	/**
	 * Return the model of this analytic tool.
	 * @return analytic used by this tool.
	 */
	NMAnalytic getModel();
	
	/**
	 * Register the specific input to the Analytic stage.
	 */
	void register();
	
	/**
	 * Init the specific data input for this class.
	 */
	void initData();
	
	/**
	 * Helper for running a task and waiting until it is notified.
	 */
	static class ToolSynch {
		
		/**
		 * Wait and run.
		 * @param task the code to run.
		 */
		public synchronized void go(Runnable task) { 
			// The monitor is held while the task runs, so a notifyX from another thread blocks
			// until wait() releases the lock. That keeps the notification from arriving before the
			// wait.
			task.run();
			waitFor();
		}
		
		/**
		 * Schedule a subtask to run (in another thread). 
		 * Pass myself so I can be notified elsewhere.
		 * @param task the runnable to run.
		 */
		public synchronized void schedule(Consumer<ToolSynch> task) {
			// The subtask receives this object so it can call notifyX when it is done; the caller
			// blocks until then.
			task.accept(this);
			waitFor();
		}

		/**
		 * Wait for something to happen.
		 */
		private void waitFor() {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt while waiting becomes an unchecked exception that ends the caller.
				throw new RuntimeException(); // hard stop!
			}
		}
		
		/**
		 * Notify the main thread.
		 */
		public synchronized void notifyX() {
			// This wakes a single thread waiting on this object.
			notify();
		}
	}
}
