/*
 * A described persistent object that adds a factory description and a legacy code. Both are plain
 * strings stored as given, with no checks.
 */
package obvatia.bl.bag;

import obvatia.bl.PersistentObjectDesc;

public class LaundryBagCategory extends PersistentObjectDesc {

	private String factoryDescription;
	private String legacyCode;

	public LaundryBagCategory() {
	}

	public LaundryBagCategory(long id) {
		super(id);
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public String getLegacyCode() {
		return legacyCode;
	}

	public void setLegacyCode(String legacyCode) {
		this.legacyCode = legacyCode;
	}
}
