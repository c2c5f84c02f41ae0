/*
 * Pairs a wearer inventory ID and a product ID with a route code as a mutable bean; the long IDs
 * are 0 and the route code is null until set.
 */
package obvatia.dto.scan;


public class DTOItemDetailsRouteReturns {
	private long wearerInventoryID;
	private long productID;
	private String routeCode;


	public long getWearerInventoryID() {
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}
}
