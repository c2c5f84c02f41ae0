/*
 * Plain mutable holder for one message's e-mail: every field is set and read through its own
 * accessor with no checks, so the Strings and sendDate stay null and the ints stay 0 until set.
 */
package obvatia.bl.message;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * The e-mail of a message (same ID): sender, addressees, subject, body and importance.
 */
public class MessageEmail extends PersistentObject {

	/**
	 * Raw int; this class defines no allowed values and checks none.
	 */
	private int messageType;
	private String sender;
	/**
	 * Each addressee field holds one String exactly as given; nothing here splits, trims or
	 * validates addresses.
	 */
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String message;
	private int importance;
	private Date sendDate;

	public MessageEmail() {
	}

	/**
	 * Hands the ID to PersistentObject, so the e-mail can carry its message's ID.
	 */
	public MessageEmail(long id) {
		super(id);
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

}
