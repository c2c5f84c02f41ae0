/*
 * Checked exception for a failed e-mail send, built with or without the underlying cause; callers
 * must catch or declare it.
 */
package obvatia.mail;

/** An e-mail could not be sent (SMTP server unreachable, authentication refused, bad address...). */
public class SendEmailException extends Exception {

	private static final long serialVersionUID = 1L;

	public SendEmailException(String message) {
		super(message);
	}

	public SendEmailException(String message, Throwable cause) {
		super(message, cause);
	}
}
