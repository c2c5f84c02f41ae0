/*
 * Persistent MRP code with its own code and description fields; it extends PersistentObject, not
 * the described base class.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MRPCode extends PersistentObject {

	private String code;
	private String description;


	public MRPCode() {
	}

	public MRPCode(long id) {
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
