/*
 * Holds the code of one soil bag tag as a persistent object; a soil count can refer to one.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * A bag tag of a soil bag.
 */
public class SoilBagTag extends PersistentObject {

	private String code;

	public SoilBagTag() {
	}

	public SoilBagTag(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
