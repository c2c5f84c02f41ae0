/*
 * Persistent link between one EmployeeFunction and one Dialogs entry, with a selectable flag. As
 * an IPOChild it also carries a dbFlag character that both constructors leave at 'X' and only
 * setDbFlag changes.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;

/**
 * A dialog that an employee function may use.
 */
public class EmployeeFunctionDialogs extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private EmployeeFunction employeeFunction;
	private Dialogs dialogs;
	/**
	 * False on a new instance, so a freshly built link is not selectable until setSelectable(true)
	 * is called.
	 */
	private boolean selectable;

	public EmployeeFunctionDialogs() {
	}

	public EmployeeFunctionDialogs(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public EmployeeFunction getEmployeeFunction() {
		return employeeFunction;
	}

	public void setEmployeeFunction(EmployeeFunction employeeFunction) {
		this.employeeFunction = employeeFunction;
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public void setDialogs(Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
}
