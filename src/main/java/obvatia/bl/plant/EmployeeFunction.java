package obvatia.bl.plant;

import obvatia.bl.product.DescribedPersistentObject;

/**
 * The function of an employee, with the dialogs that it may use.
 */
public class EmployeeFunction extends DescribedPersistentObject {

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
