/*
 * Tracks one delivery of a laundry bag: which bag and distribution point, its status, and when and
 * by which web user it was entered. It also records who handled pick-up, receipt, confirmation and
 * processing, and when. Dates use java.sql.Date and moments java.sql.Timestamp, the JDBC date and
 * time types. The class only stores these values; nothing here derives one field from another.
 */
package obvatia.bl.bag;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;

public class LaundryBagDelivery extends PersistentObject {

	private LaundryBag laundryBag;
	private DistributionPoint distributionPoint;
	private Status status;
	/**
	 * Entry, expected pick-up and real pick-up dates are separate fields; nothing here checks
	 * their order or that the real date comes after the expected one.
	 */
	private Date entryDate;
	private WEBUser webUser;
	private Date expectedPickUpDate;
	private Date realPickUpDate;
	/**
	 * Receipt, confirmation and processing each pair a timestamp with the SysUserProfile of the
	 * person who did it; pick-up pairs a date instead.
	 */
	private SysUserProfile pickUpSystemUser;
	private Timestamp receiveTimestamp;
	private SysUserProfile receiveSystemUser;
	private Timestamp confirmTimestamp;
	private SysUserProfile confirmSystemUser;
	private Timestamp processingTimestamp;
	private SysUserProfile processingSystemUser;
	/**
	 * Null until set, like every object reference in this class.
	 */
	private Workstation workstation;
	/**
	 * A boxed Double, so it can be null where the int counts cannot; unboxing a null result of
	 * getReceiveWeight throws NullPointerException.
	 */
	private Double receiveWeight;
	/**
	 * Both counts are stored values starting at 0; nothing here sums them from the reject or
	 * confirm count rows.
	 */
	private int totalRejectCount;
	private int confirmedCounts;
	private Department department;

	public LaundryBagDelivery() {
	}

	public LaundryBagDelivery(long id) {
		super(id);
	}

	public LaundryBag getLaundryBag() {
		return laundryBag;
	}

	public void setLaundryBag(LaundryBag laundryBag) {
		this.laundryBag = laundryBag;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Returns the stored java.sql.Date itself; since that type is mutable, changing the returned
	 * object changes this delivery.
	 */
	public Date getEntryDate() {
		return entryDate;
	}

	public void setEntryDate(Date entryDate) {
		this.entryDate = entryDate;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public Date getExpectedPickUpDate() {
		return expectedPickUpDate;
	}

	public void setExpectedPickUpDate(Date expectedPickUpDate) {
		this.expectedPickUpDate = expectedPickUpDate;
	}

	public Date getRealPickUpDate() {
		return realPickUpDate;
	}

	public void setRealPickUpDate(Date realPickUpDate) {
		this.realPickUpDate = realPickUpDate;
	}

	public SysUserProfile getPickUpSystemUser() {
		return pickUpSystemUser;
	}

	public void setPickUpSystemUser(SysUserProfile pickUpSystemUser) {
		this.pickUpSystemUser = pickUpSystemUser;
	}

	/**
	 * The same holds for timestamps: the getter hands out the stored Timestamp, not a copy.
	 */
	public Timestamp getReceiveTimestamp() {
		return receiveTimestamp;
	}

	public void setReceiveTimestamp(Timestamp receiveTimestamp) {
		this.receiveTimestamp = receiveTimestamp;
	}

	public SysUserProfile getReceiveSystemUser() {
		return receiveSystemUser;
	}

	public void setReceiveSystemUser(SysUserProfile receiveSystemUser) {
		this.receiveSystemUser = receiveSystemUser;
	}

	public Timestamp getConfirmTimestamp() {
		return confirmTimestamp;
	}

	public void setConfirmTimestamp(Timestamp confirmTimestamp) {
		this.confirmTimestamp = confirmTimestamp;
	}

	public SysUserProfile getConfirmSystemUser() {
		return confirmSystemUser;
	}

	public void setConfirmSystemUser(SysUserProfile confirmSystemUser) {
		this.confirmSystemUser = confirmSystemUser;
	}

	public Timestamp getProcessingTimestamp() {
		return processingTimestamp;
	}

	public void setProcessingTimestamp(Timestamp processingTimestamp) {
		this.processingTimestamp = processingTimestamp;
	}

	public SysUserProfile getProcessingSystemUser() {
		return processingSystemUser;
	}

	public void setProcessingSystemUser(SysUserProfile processingSystemUser) {
		this.processingSystemUser = processingSystemUser;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public Double getReceiveWeight() {
		return receiveWeight;
	}

	public void setReceiveWeight(Double receiveWeight) {
		// Accepts null as well as any double, negatives included.
		this.receiveWeight = receiveWeight;
	}

	public int getTotalRejectCount() {
		return totalRejectCount;
	}

	public void setTotalRejectCount(int totalRejectCount) {
		this.totalRejectCount = totalRejectCount;
	}

	public int getConfirmedCounts() {
		return confirmedCounts;
	}

	public void setConfirmedCounts(int confirmedCounts) {
		this.confirmedCounts = confirmedCounts;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}
}
