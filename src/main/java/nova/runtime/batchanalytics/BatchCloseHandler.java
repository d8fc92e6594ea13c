/*
 * Handles a window close request for a batch view by stopping the view's clock and unregistering
 * the batch's name property from the view's runtime tools.
 */
package nova.runtime.batchanalytics;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

import nova.model.analytics.NMBatch;

final class BatchCloseHandler implements EventHandler<WindowEvent> {
	private BatchAnalyticsView view;
	private NMBatch batch;

	BatchCloseHandler(BatchAnalyticsView view, NMBatch batch) {
		this.view = view;
		this.batch = batch;
	}

	private void stopAndUnregister() {
		view.clock.stop();
		view.tools.unregister(batch.nameProperty());
		return;
	}

	@Override
	public final void handle(WindowEvent arg0) {
		stopAndUnregister();
	}
}
