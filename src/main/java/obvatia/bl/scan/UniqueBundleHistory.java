/*
 * One history row for a unique bundle: which bundle, which transaction type, and when and at which
 * scan station it was scanned. It also keeps the status and stay IDs before and after, plus
 * business unit, distribution point, delivery note number and descriptions. Unlike UniqueBundle it
 * keeps status and stay as long IDs, so an unset one reads 0.
 */
package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class UniqueBundleHistory extends PersistentObject {

	/**
	 * Starts as an empty ArrayList, so a fresh history returns a list here, not null. The setter
	 * stores whatever it gets, null included, and the getter returns the list itself for callers
	 * to add to.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();
	private BusinessUnit businessUnit;
	private long deliveryNoteNumber;
	private String description;
	private DistributionPoint distributionPoint;
	/**
	 * prevStatusId with statusId, and prevStayId with stayId, form before/after pairs for the same
	 * scan.
	 */
	private long prevStatusId;
	private long prevStayId;
	private String scanStation;
	/**
	 * A java.sql.Timestamp, so the scan time keeps its time of day, not only the date.
	 */
	private Timestamp scanTimestamp;
	private long statusId;
	private long stayId;
	private TransactionType transactionType;
	private UniqueBundle uniqueBundle;

	public UniqueBundleHistory() {
		super();
	}

	public UniqueBundleHistory(final long id) {
		super(id);
	}

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public long getDeliveryNoteNumber() {
		return deliveryNoteNumber;
	}

	public void setDeliveryNoteNumber(final long deliveryNoteNumber) {
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public long getPrevStatusId() {
		return prevStatusId;
	}

	public void setPrevStatusId(final long prevStatusId) {
		this.prevStatusId = prevStatusId;
	}

	public long getPrevStayId() {
		return prevStayId;
	}

	public void setPrevStayId(final long prevStayId) {
		this.prevStayId = prevStayId;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(final String scanStation) {
		this.scanStation = scanStation;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(final Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public long getStatusId() {
		return statusId;
	}

	public void setStatusId(final long statusId) {
		this.statusId = statusId;
	}

	public long getStayId() {
		return stayId;
	}

	public void setStayId(final long stayId) {
		this.stayId = stayId;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(final TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public UniqueBundle getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(final UniqueBundle uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}
}
