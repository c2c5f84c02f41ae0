/*
 * Holds one garment dispenser transaction as a persistent object, with a getter and setter for
 * each field and no logic. It carries the dispenser code, the garment's primary and secondary IDs,
 * product and size codes, wearer, admin number, credit and transaction type, plus customer,
 * business unit, status and counters. The file interfaces in this package read and write the
 * matching GDTRANSACTION columns with SQL rather than through this object.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import java.sql.Timestamp;

public class GDTransaction extends PersistentObject {

	private String adminNr;
	private BusinessUnit businessUnit;
	private int changesPerWeek;
	private String costCenterCode;
	/**
	 * A java.sql.Timestamp, while lastIssueDate is a java.util.Date; the importer fills this
	 * column with the time of import.
	 */
	private Timestamp creationDate;
	/**
	 * Whole units and may be negative: the importer accepts an optional minus sign and writes 0
	 * when the field is missing or not numeric.
	 */
	private int credit;
	private Customer customer;
	private boolean customerOwned;
	private boolean dummyForPool;
	/**
	 * Matched by the uploader against GARMENTDISPENSER.CODE to pick out the transactions of one
	 * interface.
	 */
	private String garmentDispenserCode;
	/**
	 * Holds the interface number of the importer that created the row, 1 to 6 for the file
	 * importers in this package.
	 */
	private int gdTransactionType;
	private int numberOfWashings;
	private boolean personalizedItem;
	/**
	 * The importer skips any line whose primary ID would be blank, so imported rows always have
	 * one.
	 */
	private String primaryID;
	private String productCode;
	/**
	 * Written to the uploader's file as an empty field when null.
	 */
	private String secondaryID;
	private String sizeCode;
	private Status status;
	private String wearerName;
	/**
	 * Fully qualified because java.sql.Timestamp is imported and java.util.Date is not.
	 */
	private java.util.Date lastIssueDate;

	public GDTransaction() {
		super();
	}

	public GDTransaction(final long id) {
		super(id);
	}

	public String getAdminNr() {
		return adminNr;
	}

	public void setAdminNr(final String adminNr) {
		this.adminNr = adminNr;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(final int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(final String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(final int credit) {
		this.credit = credit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(final boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public boolean isDummyForPool() {
		return dummyForPool;
	}

	public void setDummyForPool(final boolean dummyForPool) {
		this.dummyForPool = dummyForPool;
	}

	public String getGarmentDispenserCode() {
		return garmentDispenserCode;
	}

	public void setGarmentDispenserCode(final String garmentDispenserCode) {
		this.garmentDispenserCode = garmentDispenserCode;
	}

	public int getGdTransactionType() {
		return gdTransactionType;
	}

	public void setGdTransactionType(final int gdTransactionType) {
		this.gdTransactionType = gdTransactionType;
	}

	public int getNumberOfWashings() {
		return numberOfWashings;
	}

	public void setNumberOfWashings(final int numberOfWashings) {
		this.numberOfWashings = numberOfWashings;
	}

	public boolean isPersonalizedItem() {
		return personalizedItem;
	}

	public void setPersonalizedItem(final boolean personalizedItem) {
		this.personalizedItem = personalizedItem;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(final String productCode) {
		this.productCode = productCode;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(final String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(final String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(final String wearerName) {
		this.wearerName = wearerName;
	}

	public java.util.Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(java.util.Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}
}
