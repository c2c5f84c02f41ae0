/*
 * Pure state holder built on PersistentObject, where both constructors leave the ID to the
 * superclass. The distribution point, route and stop are held as object references, while the
 * scanning workstation is held only as a bare long ID next to its timestamp.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;

/** A laundry bag tag (table BAGTAG): the bag's ID code, where it belongs, when it is planned for delivery and its last scan. */
public class BagTag extends PersistentObject {

	/**
	 * Fixed at 1, so serialized tags stay readable as long as the class keeps this value.
	 */
	private static final long serialVersionUID = 1L;

	private String primaryID;
	private DistributionPoint distributionPoint;
	private Route route;
	private Stop stop;
	private Date plannedDeliveryDate;
	/**
	 * The status is kept as a raw code string, not as a Status object as in ConsignmentNote, and
	 * no check is made on its value.
	 */
	private String statusCode;
	/**
	 * Zero until a scan is recorded, and set apart from scanTimestamp, so the two agree only when
	 * the caller sets both.
	 */
	private long scanWorkstationID;
	private Timestamp scanTimestamp;
	/**
	 * False for a new tag until setSorted is called.
	 */
	private boolean sorted;

	public BagTag() {
	}

	public BagTag(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public long getScanWorkstationID() {
		return scanWorkstationID;
	}

	public void setScanWorkstationID(long scanWorkstationID) {
		this.scanWorkstationID = scanWorkstationID;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public boolean isSorted() {
		return sorted;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}
}
