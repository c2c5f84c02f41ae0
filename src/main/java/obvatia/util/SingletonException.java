/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package obvatia.util;

/** Thrown when a second instance of a singleton is created. */
public class SingletonException extends Exception {

	private static final long serialVersionUID = 1L;

	public SingletonException(String message) {
		super(message);
	}
}
