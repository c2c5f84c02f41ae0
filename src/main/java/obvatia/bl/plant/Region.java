/*
 * Described persistent type adding only a code string, which is null until setCode is called; it
 * holds no reference to plants or routes.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * A region that plants and routes are grouped in; descriptions per language.
 */
public class Region extends PersistentObjectDesc {

	private String code;

	public Region() {
	}

	public Region(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
