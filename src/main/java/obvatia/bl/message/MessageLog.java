/*
 * Holds a message's type and status as raw ints under the inherited ID; both start at 0 and the
 * setters store any value unchecked.
 */
package obvatia.bl.message;

import obvatia.bl.PersistentObject;

/**
 * The log row of a message (same ID): its type and status.
 */
public class MessageLog extends PersistentObject {

	private int messageType;
	private int status;

	public MessageLog() {
	}

	public MessageLog(long id) {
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

}
