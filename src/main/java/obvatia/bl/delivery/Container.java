/*
 * Persistent container holding its primary and secondary IDs, its owner (a customer or a business
 * unit), its type and weights, and where it is now, along with where it was before. It also keeps
 * scan and retare timestamps and the bundles packed in it. Its only behaviour is makeScan, which
 * copies the current location fields into a new ContainerScan stamped with the session's user,
 * workstation and business unit. The scan therefore records where the container stood at the
 * moment of the call.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.UserSession;

public class Container extends PersistentObject {

	private DistributionPoint distributionPoint;
	/**
	 * A DistributionPointLink rather than a DistributionPoint, so it cannot be assigned from
	 * distributionPoint without a conversion.
	 */
	private DistributionPointLink lastDistributionPoint;
	private String primaryID;
	private String secondaryID;
	private boolean usedByOtherBU;
	private Customer ownerCustomer;
	private BusinessUnit ownerBusinessUnit;
	private BusinessUnit businessUnit;
	private Date dateActive;
	private Date dateInactive;
	private ContainerType containerType;
	/**
	 * Kept per container, and nothing here copies ContainerType.getDefaultTareWeight into it.
	 */
	private double tareWeight;
	private Stay stay;
	/**
	 * A stored value that is not computed here from tareWeight or the bundles.
	 */
	private double totalWeight;
	/**
	 * Held and returned by reference, so changing the returned list changes the container's list,
	 * and it is null until set. Each ContainerContentBundle holds its own container reference,
	 * which this setter does not update.
	 */
	private List<ContainerContentBundle> containerContentBundles;
	/**
	 * setStay does not move the old stay into prevStay, so code that moves a container sets both,
	 * and makeScan copies whatever the two hold.
	 */
	private Stay prevStay;
	private Date lastOutScanDate;
	private int numberOfDaysAtCustPrev;
	/**
	 * setStay does not touch this timestamp, so a stay change must set it as well.
	 */
	private Timestamp stayChangeDate;
	private Timestamp lastInScanDate;
	private long lastNoteNumber;
	private int numberOfDesinfections;
	private Timestamp lastRetareDate;
	private BusinessUnit lastBusinessUnit;

	public Container() {
	}

	public Container(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DistributionPointLink getLastDistributionPoint() {
		return lastDistributionPoint;
	}

	public void setLastDistributionPoint(DistributionPointLink lastDistributionPoint) {
		this.lastDistributionPoint = lastDistributionPoint;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public boolean isUsedByOtherBU() {
		return usedByOtherBU;
	}

	public void setUsedByOtherBU(boolean usedByOtherBU) {
		this.usedByOtherBU = usedByOtherBU;
	}

	public Customer getOwnerCustomer() {
		return ownerCustomer;
	}

	public void setOwnerCustomer(Customer ownerCustomer) {
		this.ownerCustomer = ownerCustomer;
	}

	public BusinessUnit getOwnerBusinessUnit() {
		return ownerBusinessUnit;
	}

	public void setOwnerBusinessUnit(BusinessUnit ownerBusinessUnit) {
		this.ownerBusinessUnit = ownerBusinessUnit;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public void setTotalWeight(double totalWeight) {
		this.totalWeight = totalWeight;
	}

	public List<ContainerContentBundle> getContainerContentBundles() {
		return containerContentBundles;
	}

	public void setContainerContentBundles(List<ContainerContentBundle> containerContentBundles) {
		this.containerContentBundles = containerContentBundles;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(Stay prevStay) {
		this.prevStay = prevStay;
	}

	public Date getLastOutScanDate() {
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Date lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public int getNumberOfDaysAtCustPrev() {
		return numberOfDaysAtCustPrev;
	}

	public void setNumberOfDaysAtCustPrev(int numberOfDaysAtCustPrev) {
		this.numberOfDaysAtCustPrev = numberOfDaysAtCustPrev;
	}

	public Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	public Timestamp getLastInScanDate() {
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
	}

	public long getLastNoteNumber() {
		return lastNoteNumber;
	}

	public void setLastNoteNumber(long lastNoteNumber) {
		this.lastNoteNumber = lastNoteNumber;
	}

	public int getNumberOfDesinfections() {
		return numberOfDesinfections;
	}

	public void setNumberOfDesinfections(int numberOfDesinfections) {
		this.numberOfDesinfections = numberOfDesinfections;
	}

	public Timestamp getLastRetareDate() {
		return lastRetareDate;
	}

	public void setLastRetareDate(Timestamp lastRetareDate) {
		this.lastRetareDate = lastRetareDate;
	}

	public BusinessUnit getLastBusinessUnit() {
		return lastBusinessUnit;
	}

	public void setLastBusinessUnit(BusinessUnit lastBusinessUnit) {
		this.lastBusinessUnit = lastBusinessUnit;
	}

	/**
	 * A scan of this container at the current time, with its current stay, previous stay and
	 * distribution point, made by the user, workstation and business unit of the session.
	 */
	public ContainerScan makeScan(UserSession userSession, long transactionTypeID) {
		// Builds the scan in memory only and does not store it.
		ContainerScan scan = new ContainerScan();
		scan.setContainer(this);
		scan.setTransactionTypeID(transactionTypeID);
		// These are references, not copies: a later setStay on the container leaves the scan's
		// stay unchanged, but changes inside the shared Stay object show in both.
		scan.setStay(getStay());
		scan.setPrevStay(getPrevStay());
		scan.setDistributionPoint(getDistributionPoint());
		// Taken from the system clock, so each call stamps the moment it runs.
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		// Built from the session's IDs alone rather than from the container's businessUnit, so a
		// scan made at another unit records that unit.
		scan.setBusinessUnit(new BusinessUnit(userSession.getBusinessUnitID()));
		scan.setWorkstation(new Workstation(userSession.getWorkstationID()));
		scan.setSystemUserID(userSession.getSysUserID());
		return scan;
	}
}
