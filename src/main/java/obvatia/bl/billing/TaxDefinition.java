/*
 * Links a state to a tax group, with a flag to suppress state tax. It also keeps in memory the set
 * of invoice line type IDs that are taxed under that link. Callers mark types with
 * setInvoiceLineTaxable and ask with isInvoiceLineTaxable.
 */
package obvatia.bl.billing;

import java.util.HashSet;
import java.util.Set;
import obvatia.bl.PersistentObject;

/**
 * Which invoice line types of a tax group are taxable in a state.
 */
public class TaxDefinition extends PersistentObject {

	private States states;
	private TaxGroup taxGroup;
	private boolean suppressStateTax;
	private char dbFlag = 'X';

	public TaxDefinition() {
	}

	public TaxDefinition(long id) {
		super(id);
	}

	public States getStates() {
		return states;
	}

	public void setStates(States states) {
		this.states = states;
	}

	public TaxGroup getTaxGroup() {
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup) {
		this.taxGroup = taxGroup;
	}

	public boolean isSuppressStateTax() {
		return suppressStateTax;
	}

	public void setSuppressStateTax(boolean suppressStateTax) {
		this.suppressStateTax = suppressStateTax;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Starts empty, so every line type counts as not taxable until it is marked. Adding an ID
	 * twice or removing one that is absent changes nothing, because HashSet ignores both.
	 */
	private final Set<Long> taxableInvoiceLineTypes = new HashSet<>();

	public boolean isInvoiceLineTaxable(long invoiceLineTypeID) {
		return taxableInvoiceLineTypes.contains(invoiceLineTypeID);
	}

	public void setInvoiceLineTaxable(long invoiceLineTypeID, boolean taxable) {
		if (taxable) {
			taxableInvoiceLineTypes.add(invoiceLineTypeID);
		} else {
			taxableInvoiceLineTypes.remove(invoiceLineTypeID);
		}
	}
}
