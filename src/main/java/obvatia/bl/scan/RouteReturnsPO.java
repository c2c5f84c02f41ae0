/*
 * Carries a route returns scan from one RouteReturnsProcedures step to the next: the scanned code,
 * the item found for it and the route control it counts for.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** The state of a route returns scan. */
public class RouteReturnsPO extends PersistentObject {
	private UniqueItem uniqueItem;
	private String iDCode;
	/**
	 * -1 when the scan runs outside a route control, as ReplaceSmartBarcodeProcedures passes it;
	 * the smart barcode path also leaves uniqueItem null.
	 */
	private long routeControlID;


	public RouteReturnsPO() {
		super();
	}

	public RouteReturnsPO(final long id) {
		super(id);
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public String getIDCode() {
		return iDCode;
	}

	public void setIDCode(String iDCode) {
		this.iDCode = iDCode;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}
}
