/*
 * Stores a code, a description and the id of a clean room step for one instruction type; the step
 * is kept as a raw long id rather than an object, so nothing is loaded here.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A kind of user instruction, shown in the dialogs of a clean room batch step.
 */
public class UserInstructionType extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * 0 until set, as for any long field.
	 */
	private long cleanRoomStepID;

	public UserInstructionType() {
	}

	public UserInstructionType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCleanRoomStepID() {
		return cleanRoomStepID;
	}

	public void setCleanRoomStepID(long cleanRoomStepID) {
		this.cleanRoomStepID = cleanRoomStepID;
	}
}
