/*
 * A persistent row with an EDI table name, a transfer id, two int status codes and a text. It has
 * accessors only and checks none of its values.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A log message of an EDI transfer: its table, transfer id and status, and text.
 */
public class EDILogMessage extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String eDITableName;
	/**
	 * Field and accessors are spelled tranferID, so reflection or bean-name lookups must use that
	 * spelling.
	 */
	private long tranferID;
	/**
	 * transferStatus and processStatus are separate int codes, both 0 until set; nothing here
	 * relates one to the other.
	 */
	private int transferStatus;
	private int processStatus;
	private String text;

	public EDILogMessage() {
	}

	public EDILogMessage(long id) {
		super(id);
	}

	/**
	 * Bean introspection names this property EDITableName, since both leading letters of the name
	 * after get are upper case, which differs from the field eDITableName.
	 */
	public String getEDITableName() {
		return eDITableName;
	}

	public void setEDITableName(String eDITableName) {
		this.eDITableName = eDITableName;
	}

	public long getTranferID() {
		return tranferID;
	}

	public void setTranferID(long tranferID) {
		this.tranferID = tranferID;
	}

	public int getTransferStatus() {
		return transferStatus;
	}

	public void setTransferStatus(int transferStatus) {
		this.transferStatus = transferStatus;
	}

	public int getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
