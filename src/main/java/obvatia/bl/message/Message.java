/*
 * A persistent message record holding its type, status, source, business unit, send time and
 * creator, as plain getters and setters over the id-keyed base class.
 */
package obvatia.bl.message;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * A message to be sent (e-mail ...) at a given time: its type, source and sending status.
 */
public class Message extends PersistentObject {

	private int messageType;
	/**
	 * Stored as given; nothing in this class changes it when the message is sent.
	 */
	private int status;
	private String messageSource;
	private long businessUnitID;
	/**
	 * Null until set, just like the creation timestamp below.
	 */
	private Timestamp toBeSentDateTime;
	private Timestamp creationTimeStamp;
	private long creationUserID;

	/**
	 * Leaves every field at Java's defaults: zero numbers and null strings and timestamps.
	 */
	public Message() {
	}

	/**
	 * The id is handed to the base class, for a record that already has one.
	 */
	public Message(long id) {
		super(id);
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(String messageSource) {
		this.messageSource = messageSource;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public Timestamp getToBeSentDateTime() {
		return toBeSentDateTime;
	}

	public void setToBeSentDateTime(Timestamp toBeSentDateTime) {
		this.toBeSentDateTime = toBeSentDateTime;
	}

	public Timestamp getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Timestamp creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

}
