package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * A dialog that an employee function may use.
 */
public class EmployeeFunctionDialogs extends PersistentObject {

	private EmployeeFunction employeeFunction;
	private boolean selectable;

	public EmployeeFunctionDialogs() {
	}

	public EmployeeFunctionDialogs(long id) {
		super(id);
	}

	public EmployeeFunction getEmployeeFunction() {
		return employeeFunction;
	}

	public void setEmployeeFunction(EmployeeFunction employeeFunction) {
		this.employeeFunction = employeeFunction;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
}
