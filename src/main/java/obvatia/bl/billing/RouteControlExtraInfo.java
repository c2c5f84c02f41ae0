/*
 * Holds the data that sits beside a RouteControl, which reaches it through its
 * routeControlExtraInfo field: seven review flags, two left-behind counts, three status codes and
 * the ID of a main route control. The setters store values as given, so every flag starts false
 * and every number starts at 0 until set.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * The review flags and finalization states of a route control (same ID as the route control).
 */
public class RouteControlExtraInfo extends PersistentObject {

	/**
	 * Each review flag is a boolean that changes only through its setter.
	 */
	private boolean accountsReceivableReview;
	private boolean contactsReview;
	private boolean customerHoldReview;
	private boolean invoiceAdjustmentReview;
	private boolean nextRoutePreview;
	private boolean soilCountReview;
	private boolean wearerMaintenanceReview;
	/**
	 * The two counts are separate fields and are never summed here; a caller that wants the total
	 * must add them.
	 */
	private int nrContLeftBehindBelowMax;
	private int nrContLeftBehindExceedingMax;
	/**
	 * Plain int codes with no constants or range checks in this class.
	 */
	private int taxStatus;
	private int finalizationStatus;
	/**
	 * Kept apart from RouteControl's packingstatus and from each RouteControlBPPackDept's
	 * packingStatus; nothing here derives one from the others.
	 */
	private int bulkPackingStatus;
	/**
	 * A primitive long, so it reads 0 until set rather than null.
	 */
	private long mainRouteControlID;

	public RouteControlExtraInfo() {
	}

	/**
	 * Takes the ID as given and passes it to PersistentObject; nothing here checks it against a
	 * RouteControl.
	 */
	public RouteControlExtraInfo(long id) {
		super(id);
	}

	public boolean isAccountsReceivableReview() {
		return accountsReceivableReview;
	}

	public void setAccountsReceivableReview(boolean accountsReceivableReview) {
		this.accountsReceivableReview = accountsReceivableReview;
	}

	public boolean isContactsReview() {
		return contactsReview;
	}

	public void setContactsReview(boolean contactsReview) {
		this.contactsReview = contactsReview;
	}

	public boolean isCustomerHoldReview() {
		return customerHoldReview;
	}

	public void setCustomerHoldReview(boolean customerHoldReview) {
		this.customerHoldReview = customerHoldReview;
	}

	public boolean isInvoiceAdjustmentReview() {
		return invoiceAdjustmentReview;
	}

	public void setInvoiceAdjustmentReview(boolean invoiceAdjustmentReview) {
		this.invoiceAdjustmentReview = invoiceAdjustmentReview;
	}

	public boolean isNextRoutePreview() {
		return nextRoutePreview;
	}

	public void setNextRoutePreview(boolean nextRoutePreview) {
		this.nextRoutePreview = nextRoutePreview;
	}

	public boolean isSoilCountReview() {
		return soilCountReview;
	}

	public void setSoilCountReview(boolean soilCountReview) {
		this.soilCountReview = soilCountReview;
	}

	public boolean isWearerMaintenanceReview() {
		return wearerMaintenanceReview;
	}

	public void setWearerMaintenanceReview(boolean wearerMaintenanceReview) {
		this.wearerMaintenanceReview = wearerMaintenanceReview;
	}

	public int getNrContLeftBehindBelowMax() {
		return nrContLeftBehindBelowMax;
	}

	public void setNrContLeftBehindBelowMax(int nrContLeftBehindBelowMax) {
		this.nrContLeftBehindBelowMax = nrContLeftBehindBelowMax;
	}

	public int getNrContLeftBehindExceedingMax() {
		return nrContLeftBehindExceedingMax;
	}

	public void setNrContLeftBehindExceedingMax(int nrContLeftBehindExceedingMax) {
		this.nrContLeftBehindExceedingMax = nrContLeftBehindExceedingMax;
	}

	public int getTaxStatus() {
		return taxStatus;
	}

	public void setTaxStatus(int taxStatus) {
		this.taxStatus = taxStatus;
	}

	public int getFinalizationStatus() {
		return finalizationStatus;
	}

	public void setFinalizationStatus(int finalizationStatus) {
		this.finalizationStatus = finalizationStatus;
	}

	public int getBulkPackingStatus() {
		return bulkPackingStatus;
	}

	public void setBulkPackingStatus(int bulkPackingStatus) {
		this.bulkPackingStatus = bulkPackingStatus;
	}

	public long getMainRouteControlID() {
		return mainRouteControlID;
	}

	public void setMainRouteControlID(long mainRouteControlID) {
		this.mainRouteControlID = mainRouteControlID;
	}

}
