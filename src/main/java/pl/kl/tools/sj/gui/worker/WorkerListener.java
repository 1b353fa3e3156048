package pl.kl.tools.sj.gui.worker;

/**
 * Receives the result or the failure of a background worker, on the event dispatch thread.
 *
 * @param <T> type of the result
 */
public interface WorkerListener<T> {

	/**
	 * @param item the result of the work
	 */
	void notify(T item);

	/**
	 * @param message the message for the user
	 * @param e the failure
	 */
	void error(String message, Exception e);
}
