/*
 * Flat report row for one restocking out of circulation entry. Customer, wearer, product, reason,
 * size, quality grade, stock room, workstation and invoice unit are carried as plain numbers,
 * codes and descriptions, and the out of circulation year, week and day as separate ints. Most
 * values come only through the long constructor and have no setters; cost center, creation user
 * and timestamp, origin and price are filled through setters afterwards. It is not a
 * PersistentObject.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import java.util.Date;

public class OutOfCirculationRestockingHistoryDTO {

	private long id;
	/**
	 * systemUserID and timestamp come from the constructor and are separate from
	 * creationSystemUserId and creationTimestamp, which only the setters fill.
	 */
	private long systemUserID;
	private Timestamp timestamp;
	private Timestamp outOfCircDate;
	private long custNo;
	private String custName;
	private long wearerNo;
	private String wearerName;
	private String primaryID;
	private String prodCode;
	private String prodDesc;
	private String reasonCode;
	private String reasonCodeDesc;
	private int quantity;
	/**
	 * A java.util.Date, which also accepts the entity's java.sql.Date inCircDate since that is a
	 * subclass.
	 */
	private Date inCircDate;
	/**
	 * Passed in separately from outOfCircDate; no method here derives these ints from it, so a row
	 * can carry values that disagree with the timestamp.
	 */
	private int outOfCircYear;
	private int outOfCircWeek;
	private int outOfCircDay;
	private int status;
	private double residualValue;
	private String invoiceBUCode;
	private String invoiceBUDesc;
	private double amount;
	/**
	 * The currency as a code string rather than a Currency entity.
	 */
	private String currencyCode;
	/**
	 * Two independent flags taken straight from the constructor; both are false when the no-arg
	 * constructor is used.
	 */
	private boolean customerOwned;
	private boolean customerRelated;
	private String sizeCode;
	private String sizeDesc;
	private String qualityGradeCode;
	private String workstationCode;
	private String stockRoomCode;
	/**
	 * invoiceNumber and invoiceHeaderID are separate longs; neither is checked against the other.
	 */
	private long invoiceNumber;
	private int chargeType;
	private long invoiceHeaderID;

	/**
	 * Leaves all fields at their defaults; constructor-only fields such as custNo or prodCode then
	 * stay 0 or null for good, since they have no setters.
	 */
	public OutOfCirculationRestockingHistoryDTO() {
	}

	/** One restocking report row, in the order of PDOutOfCirculationHistory's restocking columns. */
	public OutOfCirculationRestockingHistoryDTO(final long id, final long systemUserID, final Timestamp timestamp, final Timestamp outOfCircDate, final long custNo, final String custName, final long wearerNo, final String wearerName, final String primaryID, final String prodCode, final String prodDesc, final String reasonCode, final String reasonCodeDesc, final int quantity, final Date inCircDate, final int outOfCircYear, final int outOfCircWeek, final int outOfCircDay, final int status, final double residualValue, final String invoiceBUCode, final String invoiceBUDesc, final double amount, final String currencyCode, final boolean customerOwned, final boolean customerRelated, final String sizeCode, final String sizeDesc, final String qualityGradeCode, final String workstationCode, final String stockRoomCode, final long invoiceNumber, final int chargeType, final long invoiceHeaderID) {
		// Arguments are assigned one to one; id, systemUserID, custNo, wearerNo, invoiceNumber and
		// invoiceHeaderID are all longs, so passing them in the wrong order still compiles and
		// yields a wrong row.
		this.id = id;
		this.systemUserID = systemUserID;
		this.timestamp = timestamp;
		this.outOfCircDate = outOfCircDate;
		this.custNo = custNo;
		this.custName = custName;
		this.wearerNo = wearerNo;
		this.wearerName = wearerName;
		this.primaryID = primaryID;
		this.prodCode = prodCode;
		this.prodDesc = prodDesc;
		this.reasonCode = reasonCode;
		this.reasonCodeDesc = reasonCodeDesc;
		this.quantity = quantity;
		this.inCircDate = inCircDate;
		this.outOfCircYear = outOfCircYear;
		this.outOfCircWeek = outOfCircWeek;
		this.outOfCircDay = outOfCircDay;
		// Status is copied as an int code whose values are not defined here.
		this.status = status;
		this.residualValue = residualValue;
		this.invoiceBUCode = invoiceBUCode;
		this.invoiceBUDesc = invoiceBUDesc;
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.customerOwned = customerOwned;
		this.customerRelated = customerRelated;
		this.sizeCode = sizeCode;
		this.sizeDesc = sizeDesc;
		this.qualityGradeCode = qualityGradeCode;
		this.workstationCode = workstationCode;
		this.stockRoomCode = stockRoomCode;
		this.invoiceNumber = invoiceNumber;
		// chargeType is an int code kept unchanged.
		this.chargeType = chargeType;
		this.invoiceHeaderID = invoiceHeaderID;
	}

	/**
	 * The constructor values have getters only, so none of them can be changed after construction.
	 */
	public long getId() {
		return id;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public Timestamp getOutOfCircDate() {
		return outOfCircDate;
	}

	public long getCustNo() {
		return custNo;
	}

	public String getCustName() {
		return custName;
	}

	public long getWearerNo() {
		return wearerNo;
	}

	public String getWearerName() {
		return wearerName;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public String getProdCode() {
		return prodCode;
	}

	public String getProdDesc() {
		return prodDesc;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public String getReasonCodeDesc() {
		return reasonCodeDesc;
	}

	public int getQuantity() {
		return quantity;
	}

	public Date getInCircDate() {
		return inCircDate;
	}

	public int getOutOfCircYear() {
		return outOfCircYear;
	}

	public int getOutOfCircWeek() {
		return outOfCircWeek;
	}

	public int getOutOfCircDay() {
		return outOfCircDay;
	}

	public int getStatus() {
		return status;
	}

	public double getResidualValue() {
		return residualValue;
	}

	public String getInvoiceBUCode() {
		return invoiceBUCode;
	}

	public String getInvoiceBUDesc() {
		return invoiceBUDesc;
	}

	public double getAmount() {
		return amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public String getQualityGradeCode() {
		return qualityGradeCode;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public String getStockRoomCode() {
		return stockRoomCode;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public int getChargeType() {
		return chargeType;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}


	/**
	 * Setter group: these fields are not part of the constructor, so they stay null or 0 until
	 * they are set after construction.
	 */
	private String costCenterCode;
	private String costCenterDesc;
	private long creationSystemUserId;
	private Timestamp creationTimestamp;
	/**
	 * Int code, 0 until setOrigin is called.
	 */
	private int origin;
	/**
	 * Plain double filled only through setPrice; no method relates it to amount or residualValue.
	 */
	private double price;

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(final String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public String getCostCenterDesc() {
		return costCenterDesc;
	}

	public void setCostCenterDesc(final String costCenterDesc) {
		this.costCenterDesc = costCenterDesc;
	}

	public long getCreationSystemUserId() {
		return creationSystemUserId;
	}

	public void setCreationSystemUserId(final long creationSystemUserId) {
		this.creationSystemUserId = creationSystemUserId;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(final Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(final int origin) {
		this.origin = origin;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(final double price) {
		this.price = price;
	}
}
