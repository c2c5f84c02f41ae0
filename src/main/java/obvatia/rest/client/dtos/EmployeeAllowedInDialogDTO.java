/*
 * Plain bean holding an employee's active and inactive dates, plant, workspot and function state.
 * It also holds the allowedInDialog flag, which is set on its own and not computed from the other
 * fields.
 */
package obvatia.rest.client.dtos;

/**
 * Whether an employee may work in a dialog of the client.
 */
public class EmployeeAllowedInDialogDTO {
	private long employeeID;
	/**
	 * Both dates are longs that read 0 when never set.
	 */
	private long employeeDateActive;
	private long employeeDateInactive;
	private long plantID;
	/**
	 * An int, unlike the long IDs around it.
	 */
	private int workspot;
	private boolean employeeFunctionActive;
	/**
	 * Defaults to false, so an unfilled DTO reads as not allowed.
	 */
	private boolean allowedInDialog;

	public long getEmployeeID() {
		return employeeID;
	}

	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}

	public long getEmployeeDateActive() {
		return employeeDateActive;
	}

	public void setEmployeeDateActive(long employeeDateActive) {
		this.employeeDateActive = employeeDateActive;
	}

	public long getEmployeeDateInactive() {
		return employeeDateInactive;
	}

	public void setEmployeeDateInactive(long employeeDateInactive) {
		this.employeeDateInactive = employeeDateInactive;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public int getWorkspot() {
		return workspot;
	}

	public void setWorkspot(int workspot) {
		this.workspot = workspot;
	}

	public boolean isEmployeeFunctionActive() {
		return employeeFunctionActive;
	}

	public void setEmployeeFunctionActive(boolean employeeFunctionActive) {
		this.employeeFunctionActive = employeeFunctionActive;
	}

	public boolean isAllowedInDialog() {
		return allowedInDialog;
	}

	public void setAllowedInDialog(boolean allowedInDialog) {
		this.allowedInDialog = allowedInDialog;
	}
}
