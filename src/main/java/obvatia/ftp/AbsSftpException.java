/*
 * Checked exception that keeps both a readable message and the underlying cause of an SFTP
 * failure.
 */
package obvatia.ftp;

/** A failed SFTP connection or transfer. */
public class AbsSftpException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbsSftpException(String message, Throwable cause) {
		super(message, cause);
	}
}
