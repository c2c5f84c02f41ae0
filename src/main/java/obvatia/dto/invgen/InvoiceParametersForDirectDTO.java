/*
 * Adds the selection and output switches of a direct run to the shared run parameters: route
 * controls, customer range, chain or master account, and document choices. Inherited fields are
 * reached through the superclass accessors. This class only stores values, and it declares its own
 * serialVersionUID apart from the parent's.
 */
package obvatia.dto.invgen;

import java.util.List;
import obvatia.bl.billing.RouteControl;

/** Parameters of a direct (route control) invoice run. */
public class InvoiceParametersForDirectDTO extends InvoiceParametersForGlobalUseDTO {

	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference and null until set, because the setter keeps the caller's list.
	 */
	private List<RouteControl> routeControls;
	private long webServiceLogID;
	private long chainID;
	private long masterAccountID;
	/**
	 * minCustomerNo and maxCustomerNo are stored as given, with no check that min does not exceed
	 * max. Both default to 0.
	 */
	private long minCustomerNo;
	private long maxCustomerNo;
	/**
	 * These four switches, like every boolean here, default to false, so each one is off unless it
	 * is set.
	 */
	private boolean exportsoilticket;
	private boolean invoices;
	private boolean routelist;
	private boolean soiltickets;
	/**
	 * Defaults to 0 when not set, and no range is checked.
	 */
	private int sorttype;

	public List<RouteControl> getRouteControls() {
		return routeControls;
	}

	public void setRouteControls(List<RouteControl> routeControls) {
		this.routeControls = routeControls;
	}

	public long getWebServiceLogID() {
		return webServiceLogID;
	}

	public void setWebServiceLogID(long webServiceLogID) {
		this.webServiceLogID = webServiceLogID;
	}

	public long getChainID() {
		return chainID;
	}

	public void setChainID(long chainID) {
		this.chainID = chainID;
	}

	public long getMasterAccountID() {
		return masterAccountID;
	}

	public void setMasterAccountID(long masterAccountID) {
		this.masterAccountID = masterAccountID;
	}

	public long getMinCustomerNo() {
		return minCustomerNo;
	}

	public void setMinCustomerNo(long minCustomerNo) {
		this.minCustomerNo = minCustomerNo;
	}

	public long getMaxCustomerNo() {
		return maxCustomerNo;
	}

	public void setMaxCustomerNo(long maxCustomerNo) {
		this.maxCustomerNo = maxCustomerNo;
	}

	public boolean isExportsoilticket() {
		return exportsoilticket;
	}

	public void setExportsoilticket(boolean exportsoilticket) {
		this.exportsoilticket = exportsoilticket;
	}

	public boolean isInvoices() {
		return invoices;
	}

	public void setInvoices(boolean invoices) {
		this.invoices = invoices;
	}

	public boolean isRoutelist() {
		return routelist;
	}

	public void setRoutelist(boolean routelist) {
		this.routelist = routelist;
	}

	public boolean isSoiltickets() {
		return soiltickets;
	}

	public void setSoiltickets(boolean soiltickets) {
		this.soiltickets = soiltickets;
	}

	public int getSorttype() {
		return sorttype;
	}

	public void setSorttype(int sorttype) {
		this.sorttype = sorttype;
	}
}
