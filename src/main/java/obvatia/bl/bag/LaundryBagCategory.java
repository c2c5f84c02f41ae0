package obvatia.bl.bag;

import obvatia.bl.PersistentObject;

public class LaundryBagCategory extends PersistentObject {

	private String factoryDescription;
	private String legacyCode;
	private String description;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
