/*
 * Holds an activity as a code next to the fields it inherits from PersistentObjectDesc; it has no
 * logic.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * An activity (line of business) of the laundry.
 */
public class Activity extends PersistentObjectDesc {

	private String code;

	public Activity() {
	}

	public Activity(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
