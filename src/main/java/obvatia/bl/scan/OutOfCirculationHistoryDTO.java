/*
 * Flat report row for one out of circulation history entry. Customer, wearer, product, reason,
 * size, invoice unit and rag reason are held as plain numbers, codes and descriptions rather than
 * entity references. Most values can only be filled through the long constructor and are read-only
 * afterwards. A second group (cost center, creation user and timestamp, minimum charge flag,
 * origin) has setters and must be set after construction. It is not a PersistentObject and has no
 * identity behaviour beyond its id field.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import java.util.Date;

public class OutOfCirculationHistoryDTO {

	/**
	 * Plain long; the no-arg constructor leaves it at 0.
	 */
	private long id;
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
	private double theoreticalPercentage;
	private double toBeChargedPercentage;
	private double enteredPercentage;
	private int status;
	/**
	 * systemUserID and timestamp are constructor values, separate from creationSystemUserId and
	 * creationTimestamp, which only their setters fill; the class never copies one pair into the
	 * other.
	 */
	private long systemUserID;
	private Timestamp timestamp;
	/**
	 * Typed as java.util.Date, whereas outOfCircDate and timestamp are java.sql.Timestamp.
	 */
	private Date endDateFullRent;
	private double residualValue;
	private String invoiceBUCode;
	private String invoiceBUDesc;
	private double amount;
	private String rowcode;
	private String locationCode;
	private int chargeType;
	private String ragReasonCode;
	private String ragReasonDesc;
	private String sizeCode;
	private String sizeDesc;
	/**
	 * A long number rather than a DistributionPoint entity.
	 */
	private long distributionPointNumber;
	private long invoiceHeaderID;

	/**
	 * Leaves every field at its default (0, false or null); since the constructor-only fields have
	 * no setters, only the setter group of such an instance can ever be filled.
	 */
	public OutOfCirculationHistoryDTO() {
	}

	/** One out of circulation history row, in the order of PDOutOfCirculationHistory's fixed columns. */
	public OutOfCirculationHistoryDTO(final long id, final Timestamp outOfCircDate, final long custNo, final String custName, final long wearerNo, final String wearerName, final String primaryID, final String prodCode, final String prodDesc, final String reasonCode, final String reasonCodeDesc, final int quantity, final double theoreticalPercentage, final double toBeChargedPercentage, final double enteredPercentage, final int status, final long systemUserID, final Timestamp timestamp, final Date endDateFullRent, final double residualValue, final String invoiceBUCode, final String invoiceBUDesc, final double amount, final String rowcode, final String locationCode, final int chargeType, final String ragReasonCode, final String ragReasonDesc, final String sizeCode, final String sizeDesc, final long distributionPointNumber, final long invoiceHeaderID) {
		// Parameters are assigned one to one in declaration order; with this many arguments of the
		// same type, swapping two Strings such as prodCode and prodDesc still compiles and
		// silently mislabels the row.
		this.id = id;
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
		this.theoreticalPercentage = theoreticalPercentage;
		this.toBeChargedPercentage = toBeChargedPercentage;
		this.enteredPercentage = enteredPercentage;
		// Status is copied as an int code; its values are not defined here.
		this.status = status;
		this.systemUserID = systemUserID;
		this.timestamp = timestamp;
		this.endDateFullRent = endDateFullRent;
		this.residualValue = residualValue;
		this.invoiceBUCode = invoiceBUCode;
		this.invoiceBUDesc = invoiceBUDesc;
		this.amount = amount;
		this.rowcode = rowcode;
		this.locationCode = locationCode;
		// chargeType is copied unchanged; like status, it has no meaning defined in this class.
		this.chargeType = chargeType;
		this.ragReasonCode = ragReasonCode;
		this.ragReasonDesc = ragReasonDesc;
		this.sizeCode = sizeCode;
		this.sizeDesc = sizeDesc;
		this.distributionPointNumber = distributionPointNumber;
		this.invoiceHeaderID = invoiceHeaderID;
	}

	/**
	 * The constructor fields have getters only and no setters, so these values stay as
	 * constructed.
	 */
	public long getId() {
		return id;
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

	public double getTheoreticalPercentage() {
		return theoreticalPercentage;
	}

	public double getToBeChargedPercentage() {
		return toBeChargedPercentage;
	}

	public double getEnteredPercentage() {
		return enteredPercentage;
	}

	public int getStatus() {
		return status;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public Date getEndDateFullRent() {
		return endDateFullRent;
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

	public String getRowcode() {
		return rowcode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public int getChargeType() {
		return chargeType;
	}

	public String getRagReasonCode() {
		return ragReasonCode;
	}

	public String getRagReasonDesc() {
		return ragReasonDesc;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}


	/**
	 * Setter-backed fields: they are not constructor parameters, so code that builds a row must
	 * call these setters afterwards, or they stay null, 0 or false.
	 */
	private String costCenterCode;
	private String costCenterDesc;
	private long creationSystemUserId;
	private Timestamp creationTimestamp;
	/**
	 * False until setMinimumAmountCharged is called; the constructor never sets it.
	 */
	private boolean minimumAmountCharged;
	/**
	 * Int code, 0 until set.
	 */
	private int origin;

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

	public boolean isMinimumAmountCharged() {
		return minimumAmountCharged;
	}

	public void setMinimumAmountCharged(final boolean minimumAmountCharged) {
		this.minimumAmountCharged = minimumAmountCharged;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(final int origin) {
		this.origin = origin;
	}
}
