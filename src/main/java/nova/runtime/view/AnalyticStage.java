package nova.runtime.view;

import nova.model.analytics.NMAnalytic;

/**
 * An analytic window (a variable graph, batch run or parameter sweep) held in the runtime's list
 * of open analytics. Implementations are {@link javafx.stage.Stage}s.
 */
public interface AnalyticStage {

	/**
	 * Clears the recorded data so the next run starts afresh.
	 */
	void reset();

	/**
	 * Flushes data still buffered at the end of a run.
	 */
	void dump();

	/**
	 * @return the analytic model shown by this window.
	 */
	NMAnalytic getModel();

	/**
	 * Registers the window's script form with the runtime tools.
	 */
	void register();

	/**
	 * Closes the window.
	 */
	void close();
}
