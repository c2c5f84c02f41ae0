/*
 * A persistent message for a sort device. It is tied to a workstation by ID and carries int type
 * and action codes, a command string and a processed flag.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingDeviceMessage extends PersistentObject {

	private long workstationID;
	private int messageType;
	private int action;
	private String command;
	/**
	 * False on a new instance; setProcessed(true) is the only way this bean marks a message as
	 * handled.
	 */
	private boolean processed;


	public LTXSortingDeviceMessage() {
	}

	public LTXSortingDeviceMessage(long id) {
		super(id);
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}
}
