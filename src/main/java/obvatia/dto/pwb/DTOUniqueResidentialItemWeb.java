/*
 * Serializable, mostly mutable view of one residential item for the web. Only the ID is fixed by
 * the constructor, and every other field is filled afterwards through its own setter, so an
 * instance can be built step by step from several sources. Fields that are never set keep Java
 * defaults, null for objects and 0 for numbers, and a reader cannot tell such a 0 apart from a
 * real zero.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOUniqueResidentialItemWeb implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * id is the only value given at construction and has no setter, so it cannot change after the
	 * object is built.
	 */
	private long id;

	private String primaryID;
	/**
	 * flagCode and flagDesc are filled by separate setters and nothing ties them together, so one
	 * may be set while the other stays null.
	 */
	private String flagCode;
	private String stayDesc;
	/**
	 * lastInScanDate, lastOutScanDate and scanDate are three separate timestamps; nothing here
	 * keeps them in order or derives one from another.
	 */
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	/**
	 * numberOfWashes and numberOfRewashes are independent ints; no code here checks that either is
	 * non-negative or that one stays within the other.
	 */
	private int numberOfWashes;
	/**
	 * price is a double held apart from currency, so the two must be read together, because the
	 * number alone carries no unit.
	 */
	private double price;
	private String currency;
	private String colorDesc;
	private String productCode;
	private String productDesc;
	private String washingProcessDesc;
	/**
	 * assignDate is a java.sql.Date from the imports, not java.util.Date, while the three scan
	 * fields are java.sql.Timestamp values, so callers must convert to these types when filling
	 * them.
	 */
	private Date assignDate;
	private String sizeDefinitionDesc;
	private String finishingMethodDesc;
	private String clientName;
	private String roomNumber;
	private int numberOfRewashes;
	private long clientNumber;
	private String remark;
	private String flagDesc;
	private Timestamp scanDate;
	private long stayID;
	/**
	 * weeksInUse is stored rather than computed from assignDate or any other field, so it matches
	 * those dates only if the caller sets it that way.
	 */
	private int weeksInUse;

	public DTOUniqueResidentialItemWeb(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getFlagCode() {
		return flagCode;
	}

	public void setFlagCode(String flagCode) {
		this.flagCode = flagCode;
	}

	public String getStayDesc() {
		return stayDesc;
	}

	public void setStayDesc(String stayDesc) {
		this.stayDesc = stayDesc;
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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getColorDesc() {
		return colorDesc;
	}

	public void setColorDesc(String colorDesc) {
		this.colorDesc = colorDesc;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getWashingProcessDesc() {
		return washingProcessDesc;
	}

	public void setWashingProcessDesc(String washingProcessDesc) {
		this.washingProcessDesc = washingProcessDesc;
	}

	public Date getAssignDate() {
		return assignDate;
	}

	public void setAssignDate(Date assignDate) {
		this.assignDate = assignDate;
	}

	public String getSizeDefinitionDesc() {
		return sizeDefinitionDesc;
	}

	public void setSizeDefinitionDesc(String sizeDefinitionDesc) {
		this.sizeDefinitionDesc = sizeDefinitionDesc;
	}

	public String getFinishingMethodDesc() {
		return finishingMethodDesc;
	}

	public void setFinishingMethodDesc(String finishingMethodDesc) {
		this.finishingMethodDesc = finishingMethodDesc;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public int getNumberOfRewashes() {
		return numberOfRewashes;
	}

	public void setNumberOfRewashes(int numberOfRewashes) {
		this.numberOfRewashes = numberOfRewashes;
	}

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getFlagDesc() {
		return flagDesc;
	}

	public void setFlagDesc(String flagDesc) {
		this.flagDesc = flagDesc;
	}

	public Timestamp getScanDate() {
		return scanDate;
	}

	public void setScanDate(Timestamp scanDate) {
		this.scanDate = scanDate;
	}

	public long getStayID() {
		return stayID;
	}

	public void setStayID(long stayID) {
		this.stayID = stayID;
	}

	public int getWeeksInUse() {
		return weeksInUse;
	}

	public void setWeeksInUse(int weeksInUse) {
		this.weeksInUse = weeksInUse;
	}
}
