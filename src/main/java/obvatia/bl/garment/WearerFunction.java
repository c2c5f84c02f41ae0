/*
 * Persistent code-and-description entry that belongs to a customer, with two label layouts and an
 * optional default dispense credit. Fields are plain accessor pairs with no checks, and no
 * uniqueness of code is enforced here.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class WearerFunction extends PersistentObject {

	private String code;
	private String description;

	public WearerFunction() {
		super();
	}

	public WearerFunction(final long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * codeLabelLayout and nameLabelLayout are independent references; either may be null, and both
	 * may point at the same LabelLayout.
	 */
	private LabelLayout codeLabelLayout;

	public LabelLayout getCodeLabelLayout() {
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(final LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	private Customer customer;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	/**
	 * Integer rather than int, so null is distinct from 0; code copying it into WearerEmployment's
	 * int dispenseCredit must handle null first.
	 */
	private Integer defaultDispenseCredit;

	public Integer getDefaultDispenseCredit() {
		return defaultDispenseCredit;
	}

	public void setDefaultDispenseCredit(final Integer defaultDispenseCredit) {
		this.defaultDispenseCredit = defaultDispenseCredit;
	}

	private LabelLayout nameLabelLayout;

	public LabelLayout getNameLabelLayout() {
		return nameLabelLayout;
	}

	public void setNameLabelLayout(final LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}
}
