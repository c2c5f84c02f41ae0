/*
 * Holds one route and driving date row, with its scan and item counts, plus a unique item's ID,
 * primary ID and last scan time. It is a plain mutable bean with no logic.
 */
package obvatia.dto.scan;


public class DTOScansAndCountsPerRouteDate {
	private long routeControlID;
	private long routeID;
	private String routeCode;
	/**
	 * The date getters and setters hand out and store the same Date object, so a caller that
	 * changes a returned date also changes this row.
	 */
	private java.util.Date drivingDate;
	/**
	 * Both counts are longs that start at 0; nothing here ties scanCount to itemCount or keeps
	 * either one non-negative.
	 */
	private long scanCount;
	private long itemCount;
	private long uniqueItemID;
	private String primaryID;
	private java.util.Date lastScanTimestamp;


	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public java.util.Date getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(java.util.Date drivingDate) {
		this.drivingDate = drivingDate;
	}

	public long getScanCount() {
		return scanCount;
	}

	public void setScanCount(long scanCount) {
		this.scanCount = scanCount;
	}

	public long getItemCount() {
		return itemCount;
	}

	public void setItemCount(long itemCount) {
		this.itemCount = itemCount;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public java.util.Date getLastScanTimestamp() {
		return lastScanTimestamp;
	}

	public void setLastScanTimestamp(java.util.Date lastScanTimestamp) {
		this.lastScanTimestamp = lastScanTimestamp;
	}
}
