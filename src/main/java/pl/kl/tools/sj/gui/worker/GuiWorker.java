package pl.kl.tools.sj.gui.worker;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Does its work on an input item in the background and hands the result or the failure to the
 * listener when done.
 *
 * @param <I> type of the input item
 * @param <O> type of the result
 */
public abstract class GuiWorker<I, O> extends SwingWorker<O, Void> {

	private final I inputItem;
	private final WorkerListener<O> listener;

	public GuiWorker(I inputItem, WorkerListener<O> listener) {
		this.inputItem = inputItem;
		this.listener = listener;
	}

	public I getInputItem() {
		return inputItem;
	}

	/**
	 * Builds the message for the user about the failure.
	 *
	 * @param e the failure
	 * @return the message
	 */
	protected abstract String buildErrorMessage(Exception e);

	@Override
	protected void done() {
		O result;
		try {
			result = get();
		} catch (InterruptedException | ExecutionException e) {
			// The failure of doInBackground comes wrapped, so its cause is reported.
			Exception cause = (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
			listener.error(buildErrorMessage(cause), cause);
			return;
		}
		listener.notify(result);
	}
}
