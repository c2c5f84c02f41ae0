/*
 * Records one user group's access to one dialog as four int values plus a dbFlag.
 * UserGroup.getUserGroupDialogAccessForDialogCode finds these entries through
 * getDialog().getCode(), so an entry whose dialog is null is never found by that lookup.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The access of a user group to one dialog.
 */
public class UserGroupDialogAccess extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the owning group; setting it does not add this entry to that group's list,
	 * which callers must do themselves.
	 */
	private UserGroup userGroup;
	private Dialogs dialog;
	private char dbFlag = 'X';
	/**
	 * The profile and button values are plain ints that start at 0, with no range check here.
	 */
	private int profile;
	private int buttonAdd;
	private int buttonModify;
	private int buttonDelete;

	public UserGroupDialogAccess() {
	}

	public UserGroupDialogAccess(long id) {
		super(id);
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getProfile() {
		return profile;
	}

	public void setProfile(int profile) {
		this.profile = profile;
	}

	public int getButtonAdd() {
		return buttonAdd;
	}

	public void setButtonAdd(int buttonAdd) {
		this.buttonAdd = buttonAdd;
	}

	public int getButtonModify() {
		return buttonModify;
	}

	public void setButtonModify(int buttonModify) {
		this.buttonModify = buttonModify;
	}

	public int getButtonDelete() {
		return buttonDelete;
	}

	public void setButtonDelete(int buttonDelete) {
		this.buttonDelete = buttonDelete;
	}
}
