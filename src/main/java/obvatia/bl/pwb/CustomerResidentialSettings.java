/*
 * Keeps these settings as plain mutable fields with no logic. The constructor that takes an ID
 * passes it straight to the base class, which is how the settings object gets its customer's ID.
 * Nothing checks the allow-inactive code against its three values, so any other int is stored as
 * given.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.garment.LabelLayout;

/**
 * The residential-care settings of a customer (its ID is the customer's ID): presort and bulk
 * outscan, whether inactive clients are allowed (0 no, 1 yes, 2 through the pool client) and the
 * label printer and layout of its residential items.
 */
public class CustomerResidentialSettings extends PersistentObject {

	private boolean presortCustomer;
	private boolean outscanBulk;
	/**
	 * Starts as 0, the no case, on a new object until it is set.
	 */
	private int allowInactiveClients;
	/**
	 * The printer, the layout and the sorting method all start null, so a reader must handle a
	 * customer with none of them set.
	 */
	private LabelPrinter labelPrinter;
	private LabelLayout labelLayout;
	private LTXSortingMethod ltxSortingMethod;

	public CustomerResidentialSettings() {
	}

	public CustomerResidentialSettings(long id) {
		super(id);
	}

	public boolean isPresortCustomer() {
		return presortCustomer;
	}

	public void setPresortCustomer(boolean presortCustomer) {
		this.presortCustomer = presortCustomer;
	}

	public boolean isOutscanBulk() {
		return outscanBulk;
	}

	public void setOutscanBulk(boolean outscanBulk) {
		this.outscanBulk = outscanBulk;
	}

	public int getAllowInactiveClients() {
		return allowInactiveClients;
	}

	public void setAllowInactiveClients(int allowInactiveClients) {
		this.allowInactiveClients = allowInactiveClients;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	public LTXSortingMethod getLtxSortingMethod() {
		return ltxSortingMethod;
	}

	public void setLtxSortingMethod(LTXSortingMethod ltxSortingMethod) {
		this.ltxSortingMethod = ltxSortingMethod;
	}
}
