package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * The function of an employee, with the dialogs that it may use.
 */
public class EmployeeFunction extends PersistentObject {

	private String code;
	private String description;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
