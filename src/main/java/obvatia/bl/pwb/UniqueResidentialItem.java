/*
 * Persistent item record that pairs each current value with a previous one: status with lastStatus
 * and the change time, and stay with lastStay and its date. It also keeps the last in-scan and
 * out-scan times and the wash and rewash counts. The class holds state only, and no setter updates
 * the matching last or date field, so callers must keep each pair in step. ResidentialItemScan
 * copies several of these fields when a scan is made.
 */
package obvatia.bl.pwb;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;

/**
 * A uniquely identified item of a residential-care client (the resident's own linen), with its
 * status, its stay (where it is) and its wash counts. An item with a product assigned is a
 * UniqueResidentialItemProduct.
 */
public class UniqueResidentialItem extends PersistentObject {

	private String primaryid;
	private String secondaryid;
	private Client client;
	private BusinessUnit businessunit;
	private Status status;
	private Status lastStatus;
	/**
	 * Time of the last status change; null when none has been recorded.
	 */
	private Timestamp statusChangeDate;
	private Stay stay;
	private Stay lastStay;
	private Timestamp lastStayDate;
	/**
	 * The ragging selection matches items whose in-scan date column is null or before its cutoff,
	 * so an item that was never scanned in counts as not scanned.
	 */
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	/**
	 * Primitive counts start at 0; the ragging selection compares the stored wash count, read as 0
	 * when missing, with its minimum.
	 */
	private int numberOfWashes;
	private int numberOfRewashes;
	/**
	 * Stored as a double, so sums of prices can carry binary rounding.
	 */
	private double price;
	private String depRoomNumber;
	private String remark;
	/**
	 * A raw list that starts empty, so the getter returns a list even before any flags are loaded;
	 * its element type is not checked.
	 */
	private List allUniqueResidentialItemFlags = new ArrayList();

	/**
	 * Every field except the flag list starts null or zero.
	 */
	public UniqueResidentialItem() {
	}

	public UniqueResidentialItem(long id) {
		super(id);
	}

	public String getPrimaryid() {
		return primaryid;
	}

	public void setPrimaryid(String primaryid) {
		this.primaryid = primaryid;
	}

	public String getSecondaryid() {
		return secondaryid;
	}

	public void setSecondaryid(String secondaryid) {
		this.secondaryid = secondaryid;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public BusinessUnit getBusinessunit() {
		return businessunit;
	}

	public void setBusinessunit(BusinessUnit businessunit) {
		this.businessunit = businessunit;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Status getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(Status lastStatus) {
		this.lastStatus = lastStatus;
	}

	public Timestamp getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Timestamp statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Stay getLastStay() {
		return lastStay;
	}

	public void setLastStay(Stay lastStay) {
		this.lastStay = lastStay;
	}

	public Timestamp getLastStayDate() {
		return lastStayDate;
	}

	public void setLastStayDate(Timestamp lastStayDate) {
		this.lastStayDate = lastStayDate;
	}

	public Timestamp getLastInScanDate() {
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
	}

	public Timestamp getLastOutScanDate() {
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public int getNumberOfWashes() {
		return numberOfWashes;
	}

	public void setNumberOfWashes(int numberOfWashes) {
		this.numberOfWashes = numberOfWashes;
	}

	public int getNumberOfRewashes() {
		return numberOfRewashes;
	}

	public void setNumberOfRewashes(int numberOfRewashes) {
		this.numberOfRewashes = numberOfRewashes;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getDepRoomNumber() {
		return depRoomNumber;
	}

	public void setDepRoomNumber(String depRoomNumber) {
		this.depRoomNumber = depRoomNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/** The flags of the item (UniqueResidentialItemFlag). */
	public List getAllUniqueResidentialItemFlags() {
		// Returns the live list, so adding to or clearing it changes this item's flags.
		return allUniqueResidentialItemFlags;
	}

	public void setAllUniqueResidentialItemFlags(List allUniqueResidentialItemFlags) {
		// Replaces the list outright; passing null makes the getter return null.
		this.allUniqueResidentialItemFlags = allUniqueResidentialItemFlags;
	}
}
