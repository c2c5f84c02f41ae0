/*
 * Persistent record of one container scan, holding the container, transaction type, current and
 * previous stay, distribution point, time, business unit and workstation. Container.makeScan fills
 * every field from the container and the user session, and nothing here persists or checks the
 * values.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;

public class ContainerScan extends PersistentObject {

	private Stay stay;
	/**
	 * Holds the container's stays as they were when makeScan ran, and later setStay or setPrevStay
	 * calls on the container do not reach it.
	 */
	private Stay prevStay;
	private Timestamp scanTimestamp;
	private DistributionPoint distributionPoint;
	private Container container;
	/**
	 * A bare long that makeScan passes through unchanged.
	 */
	private long transactionTypeID;
	private BusinessUnit businessUnit;
	/**
	 * Built by makeScan from the session's workstation ID only.
	 */
	private Workstation workstation;

	public ContainerScan() {
	}

	public ContainerScan(long id) {
		super(id);
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(Stay prevStay) {
		this.prevStay = prevStay;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public long getTransactionTypeID() {
		return transactionTypeID;
	}

	public void setTransactionTypeID(long transactionTypeID) {
		this.transactionTypeID = transactionTypeID;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}
}
