/*
 * Links a user role to a dialog and a screen template, plus a dbFlag.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.ScreenTemplate;

/**
 * A dialog right that a user role gives.
 */
public class UserRoleTemplate extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * A new template already holds its own empty UserRole, so getUserRole() is non-null until null
	 * is set; the dialog starts null.
	 */
	private UserRole userRole = new UserRole();
	/**
	 * Has no setter, so the object reference stays for the life of the template; only its contents
	 * can change through the getter.
	 */
	private ScreenTemplate screenTemplate = new ScreenTemplate();
	private Dialogs dialog;
	private char dbFlag = 'X';

	public UserRoleTemplate() {
	}

	public UserRoleTemplate(long id) {
		super(id);
	}

	public UserRole getUserRole() {
		return userRole;
	}

	public void setUserRole(UserRole userRole) {
		this.userRole = userRole;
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

	public ScreenTemplate getScreenTemplate() {
		return screenTemplate;
	}
}
