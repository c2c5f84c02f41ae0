/*
 * A serializable pair of text and error flag. The no-argument constructor leaves message null and
 * error false until the setters run.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * A line of the log of an e-mail run: a message and whether it is an error.
 */
public class MailMessage implements Serializable {

	private String message;
	private boolean error;

	public MailMessage() {
	}

	public MailMessage(String message, boolean error) {
		this.message = message;
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

}
