/*
 * Plain persistent holder of a message text, its timestamp and an optional server reference. The
 * nested Type enum names the kinds of message, and a kind is stored as its ordinal.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * A message to show to the users of an application server (or of all, without one).
 */
public class ApplicationServerMessage extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/** The kind of a message (MESSAGETYPE, by ordinal), kept per language (LANGUAGE_ID). */
	public enum Type {
		/**
		 * Kinds are stored by ordinal, so SHUTDOWN is 0. A constant added anywhere but the end
		 * would shift the stored numbers of the constants after it.
		 */
		SHUTDOWN
	}

	private ApplicationServer applicationServer;
	private String message;
	/**
	 * The setter keeps the caller's Timestamp object itself, and the getter hands the same object
	 * back.
	 */
	private Timestamp messageTimestamp;

	public ApplicationServerMessage() {
	}

	public ApplicationServerMessage(long id) {
		super(id);
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Timestamp getMessageTimestamp() {
		return messageTimestamp;
	}

	public void setMessageTimestamp(Timestamp messageTimestamp) {
		this.messageTimestamp = messageTimestamp;
	}
}
