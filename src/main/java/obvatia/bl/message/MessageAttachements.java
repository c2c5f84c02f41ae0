/*
 * A persistent attachment record that holds either binary content or text, with a name and a
 * sequence number, as plain getters and setters over the id-keyed base class.
 */
package obvatia.bl.message;

import obvatia.bl.PersistentObject;

/**
 * An attachment of a message: a file (blob) or a text (clob), in order of its sequence number.
 */
public class MessageAttachements extends PersistentObject {

	/**
	 * The sequence number is stored as given; nothing here keeps it unique or in order.
	 */
	private int messageSeq;
	private int messageType;
	private String attachementName;
	/**
	 * The setter keeps the array passed in and the getter returns that same array, so later
	 * changes by a caller show in this object.
	 */
	private byte[] attachementBlob;
	/**
	 * Either content field may be left null; nothing here requires exactly one of them.
	 */
	private String attachementClob;

	public MessageAttachements() {
	}

	/**
	 * The id is handed to the base class, for a record that already has one.
	 */
	public MessageAttachements(long id) {
		super(id);
	}

	public int getMessageSeq() {
		return messageSeq;
	}

	public void setMessageSeq(int messageSeq) {
		this.messageSeq = messageSeq;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getAttachementName() {
		return attachementName;
	}

	public void setAttachementName(String attachementName) {
		this.attachementName = attachementName;
	}

	public byte[] getAttachementBlob() {
		return attachementBlob;
	}

	public void setAttachementBlob(byte[] attachementBlob) {
		this.attachementBlob = attachementBlob;
	}

	public String getAttachementClob() {
		return attachementClob;
	}

	public void setAttachementClob(String attachementClob) {
		this.attachementClob = attachementClob;
	}

}
