/*
 * Unchecked, so it can pass through methods without a throws clause; the no-argument form says
 * "Process cancelled".
 */
package obvatia.util;

/** Thrown when the user cancels a running process from the client's progress window. */
public class ProcessCancelledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessCancelledException() {
		super("Process cancelled");
	}

	public ProcessCancelledException(String message) {
		super(message);
	}
}
