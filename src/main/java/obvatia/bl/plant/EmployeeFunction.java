/*
 * Extends the described persistent base with a single code string; both constructors only forward
 * to the parent, and the code stays null until setCode is called.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * The function of an employee, with the dialogs that it may use.
 */
public class EmployeeFunction extends PersistentObjectDesc {

	private String code;

	public EmployeeFunction() {
	}

	public EmployeeFunction(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
