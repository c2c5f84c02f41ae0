/*
 * Data holder for a kind of invoice line: code, description, a numeric type, whether lines of this
 * kind count toward the minimum, the turnover group and a default tax group for miscellaneous
 * lines.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * The type of an invoice line (rent, wash, sales, special charge ...).
 */
public class InvoiceLineType extends PersistentObject {

	private String code;
	private String description;
	/**
	 * This number, not the ID, is what InvoiceManualMaintenance compares with its TYPE_ constants;
	 * a 0 there is taken to mean the number is not loaded yet, and it is then read from
	 * INVOICELINETYPE.
	 */
	private int type;
	private boolean includeInMinimumCalc;
	private TurnoverGroup turnoverGroup;
	private TaxGroup defaultMiscTaxGroup;

	public InvoiceLineType() {
	}

	public InvoiceLineType(long id) {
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isIncludeInMinimumCalc() {
		return includeInMinimumCalc;
	}

	public void setIncludeInMinimumCalc(boolean includeInMinimumCalc) {
		this.includeInMinimumCalc = includeInMinimumCalc;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public TaxGroup getDefaultMiscTaxGroup() {
		return defaultMiscTaxGroup;
	}

	public void setDefaultMiscTaxGroup(TaxGroup defaultMiscTaxGroup) {
		this.defaultMiscTaxGroup = defaultMiscTaxGroup;
	}

}
