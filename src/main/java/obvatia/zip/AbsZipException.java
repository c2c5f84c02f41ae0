/*
 * A checked exception that keeps the message and the underlying cause together.
 */
package obvatia.zip;

/** A failed packing or unpacking of a (password protected) zip file. */
public class AbsZipException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbsZipException(String message, Throwable cause) {
		super(message, cause);
	}
}
