/*
 * Pairs a general user instruction with a screen given as a string, plus a dbFlag; the instruction
 * reference and the screen start null and are stored without checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A screen on which a general user instruction is shown.
 */
public class UserInstructionPerScreen extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private GeneralUserInstruction generalUserInstruction;
	private char dbFlag = 'X';
	/**
	 * Any string is accepted here, null included, with no check against known screens.
	 */
	private String screen;

	public UserInstructionPerScreen() {
	}

	public UserInstructionPerScreen(long id) {
		super(id);
	}

	public GeneralUserInstruction getGeneralUserInstruction() {
		return generalUserInstruction;
	}

	public void setGeneralUserInstruction(GeneralUserInstruction generalUserInstruction) {
		this.generalUserInstruction = generalUserInstruction;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}
}
