package obvatia.rest.client.dtos;

/**
 * The Class SmartSearchInputParamsDTO.
 */
public class SmartSearchInputParamsDTO {

	/**
	 * Each filterOn flag comes with an id field for its business unit. The id is only a number;
	 * nothing here ties it to its flag, so an id set without its flag, or a flag without its id,
	 * is not rejected. An unset id reads as 0.
	 */
	private boolean filterOnCustomerRelated;
	private boolean filterOnDefaultBusinessUnit;
	private long defaultBusinessUnitID;
	private boolean filterOnActiveFlag;
	private boolean filterOnProcessBusinessUnit;
	private long processBusinessUnitID;
	private boolean filterOnInvoiceBusinessUnit;
	private long invoiceBusinessUnitID;
	/**
	 * The five recent customer ids are separate slots rather than a list, so no more than five
	 * recent customers can be carried. Unused slots stay 0, and nothing here prevents the same id
	 * from appearing in more than one slot.
	 */
	private long recentCustomerID1;
	private long recentCustomerID2;
	private long recentCustomerID3;
	private long recentCustomerID4;
	private long recentCustomerID5;
	/**
	 * includeRecentCustomers and the five recent customer id slots are set independently. Turning
	 * the flag on does not fill the slots, and filling the slots does not turn the flag on.
	 */
	private boolean includeRecentCustomers;
	/**
	 * includeRecentRoute and recentRouteID are likewise independent. When no route is set,
	 * recentRouteID stays 0.
	 */
	private boolean includeRecentRoute;
	private long recentRouteID;
	/**
	 * Like the other flags, this defaults to false when never set.
	 */
	private boolean filterOnActivitiesOnCurrentBusinessUnit;

	/**
	 * Checks if is filter on customer related.
	 *
	 * @return true, if is filter on customer related
	 */
	public boolean isFilterOnCustomerRelated() {
		return filterOnCustomerRelated;
	}

	/**
	 * Sets the filter on customer related.
	 *
	 * @param filterOnCustomerRelated the new filter on customer related
	 */
	public void setFilterOnCustomerRelated(boolean filterOnCustomerRelated) {
		this.filterOnCustomerRelated = filterOnCustomerRelated;
	}

	/**
	 * Checks if is filter on default business unit.
	 *
	 * @return true, if is filter on default business unit
	 */
	public boolean isFilterOnDefaultBusinessUnit() {
		return filterOnDefaultBusinessUnit;
	}

	/**
	 * Sets the filter on default business unit.
	 *
	 * @param filterOnDefaultBusinessUnit the new filter on default business unit
	 */
	public void setFilterOnDefaultBusinessUnit(boolean filterOnDefaultBusinessUnit) {
		this.filterOnDefaultBusinessUnit = filterOnDefaultBusinessUnit;
	}

	/**
	 * Gets the default business unit id.
	 *
	 * @return the default business unit id
	 */
	public long getDefaultBusinessUnitID() {
		return defaultBusinessUnitID;
	}

	/**
	 * Sets the default business unit id.
	 *
	 * @param defaultBusinessUnitID the new default business unit id
	 */
	public void setDefaultBusinessUnitID(long defaultBusinessUnitID) {
		this.defaultBusinessUnitID = defaultBusinessUnitID;
	}

	/**
	 * Checks if is filter on active flag.
	 *
	 * @return true, if is filter on active flag
	 */
	public boolean isFilterOnActiveFlag() {
		return filterOnActiveFlag;
	}

	/**
	 * Sets the filter on active flag.
	 *
	 * @param filterOnActiveFlag the new filter on active flag
	 */
	public void setFilterOnActiveFlag(boolean filterOnActiveFlag) {
		this.filterOnActiveFlag = filterOnActiveFlag;
	}

	/**
	 * Checks if is filter on process business unit.
	 *
	 * @return true, if is filter on process business unit
	 */
	public boolean isFilterOnProcessBusinessUnit() {
		return filterOnProcessBusinessUnit;
	}

	/**
	 * Sets the filter on process business unit.
	 *
	 * @param filterOnProcessBusinessUnit the new filter on process business unit
	 */
	public void setFilterOnProcessBusinessUnit(boolean filterOnProcessBusinessUnit) {
		this.filterOnProcessBusinessUnit = filterOnProcessBusinessUnit;
	}

	/**
	 * Gets the process business unit id.
	 *
	 * @return the process business unit id
	 */
	public long getProcessBusinessUnitID() {
		return processBusinessUnitID;
	}

	/**
	 * Sets the process business unit id.
	 *
	 * @param processBusinessUnitID the new process business unit id
	 */
	public void setProcessBusinessUnitID(long processBusinessUnitID) {
		this.processBusinessUnitID = processBusinessUnitID;
	}

	/**
	 * Checks if is filter on invoice business unit.
	 *
	 * @return true, if is filter on invoice business unit
	 */
	public boolean isFilterOnInvoiceBusinessUnit() {
		return filterOnInvoiceBusinessUnit;
	}

	/**
	 * Sets the filter on invoice business unit.
	 *
	 * @param filterOnInvoiceBusinessUnit the new filter on invoice business unit
	 */
	public void setFilterOnInvoiceBusinessUnit(boolean filterOnInvoiceBusinessUnit) {
		this.filterOnInvoiceBusinessUnit = filterOnInvoiceBusinessUnit;
	}

	/**
	 * Gets the invoice business unit id.
	 *
	 * @return the invoice business unit id
	 */
	public long getInvoiceBusinessUnitID() {
		return invoiceBusinessUnitID;
	}

	/**
	 * Sets the invoice business unit id.
	 *
	 * @param invoiceBusinessUnitID the new invoice business unit id
	 */
	public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
		this.invoiceBusinessUnitID = invoiceBusinessUnitID;
	}

	/**
	 * Gets the recent customer id 1.
	 *
	 * @return the recent customer id 1
	 */
	public long getRecentCustomerID1() {
		return recentCustomerID1;
	}

	/**
	 * Sets the recent customer id 1.
	 *
	 * @param recentCustomerID1 the new recent customer id 1
	 */
	public void setRecentCustomerID1(long recentCustomerID1) {
		this.recentCustomerID1 = recentCustomerID1;
	}

	/**
	 * Gets the recent customer id 2.
	 *
	 * @return the recent customer id 2
	 */
	public long getRecentCustomerID2() {
		return recentCustomerID2;
	}

	/**
	 * Sets the recent customer id 2.
	 *
	 * @param recentCustomerID2 the new recent customer id 2
	 */
	public void setRecentCustomerID2(long recentCustomerID2) {
		this.recentCustomerID2 = recentCustomerID2;
	}

	/**
	 * Gets the recent customer id 3.
	 *
	 * @return the recent customer id 3
	 */
	public long getRecentCustomerID3() {
		return recentCustomerID3;
	}

	/**
	 * Sets the recent customer id 3.
	 *
	 * @param recentCustomerID3 the new recent customer id 3
	 */
	public void setRecentCustomerID3(long recentCustomerID3) {
		this.recentCustomerID3 = recentCustomerID3;
	}

	/**
	 * Gets the recent customer id 4.
	 *
	 * @return the recent customer id 4
	 */
	public long getRecentCustomerID4() {
		return recentCustomerID4;
	}

	/**
	 * Sets the recent customer id 4.
	 *
	 * @param recentCustomerID4 the new recent customer id 4
	 */
	public void setRecentCustomerID4(long recentCustomerID4) {
		this.recentCustomerID4 = recentCustomerID4;
	}

	/**
	 * Gets the recent customer id 5.
	 *
	 * @return the recent customer id 5
	 */
	public long getRecentCustomerID5() {
		return recentCustomerID5;
	}

	/**
	 * Sets the recent customer id 5.
	 *
	 * @param recentCustomerID5 the new recent customer id 5
	 */
	public void setRecentCustomerID5(long recentCustomerID5) {
		this.recentCustomerID5 = recentCustomerID5;
	}

	/**
	 * Checks if is include recent customers.
	 *
	 * @return true, if is include recent customers
	 */
	public boolean isIncludeRecentCustomers() {
		return includeRecentCustomers;
	}

	/**
	 * Sets the include recent customers.
	 *
	 * @param includeRecentCustomers the new include recent customers
	 */
	public void setIncludeRecentCustomers(boolean includeRecentCustomers) {
		this.includeRecentCustomers = includeRecentCustomers;
	}

	/**
	 * Checks if is include recent route.
	 *
	 * @return true, if is include recent route
	 */
	public boolean isIncludeRecentRoute() {
		return includeRecentRoute;
	}

	/**
	 * Sets the include recent route.
	 *
	 * @param includeRecentRoute the new include recent route
	 */
	public void setIncludeRecentRoute(boolean includeRecentRoute) {
		this.includeRecentRoute = includeRecentRoute;
	}

	/**
	 * Gets the recent route id.
	 *
	 * @return the recent route id
	 */
	public long getRecentRouteID() {
		return recentRouteID;
	}

	/**
	 * Sets the recent route id.
	 *
	 * @param recentRouteID the new recent route id
	 */
	public void setRecentRouteID(long recentRouteID) {
		this.recentRouteID = recentRouteID;
	}

	/**
	 * Checks if is filter on activities on current business unit.
	 *
	 * @return true, if is filter on activities on current business unit
	 */
	public boolean isFilterOnActivitiesOnCurrentBusinessUnit() {
		return filterOnActivitiesOnCurrentBusinessUnit;
	}

	/**
	 * Sets the filter on activities on current business unit.
	 *
	 * @param filterOnActivitiesOnCurrentBusinessUnit the new filter on
	 *            activities on current business unit
	 */
	public void setFilterOnActivitiesOnCurrentBusinessUnit(boolean filterOnActivitiesOnCurrentBusinessUnit) {
		this.filterOnActivitiesOnCurrentBusinessUnit = filterOnActivitiesOnCurrentBusinessUnit;
	}

}
