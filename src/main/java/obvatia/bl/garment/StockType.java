/*
 * Stores a code, a description and a factory description for a stock type. Each field is declared
 * just above its own accessor pair, and the setters do no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockType extends PersistentObject {



	public StockType() {
		super();
	}

	public StockType(final long id) {
		super(id);
	}


	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Kept apart from description, so setting one leaves the other unchanged and either may be
	 * null.
	 */
	private String factoryDescription;

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(final String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}
}
