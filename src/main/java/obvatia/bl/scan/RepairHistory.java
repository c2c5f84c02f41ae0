/*
 * Persistent record of one repair. It holds the item and its primary ID, product and repair type,
 * and the related customer, wearer employment, distribution point and supplier. It also holds two
 * business units, a timestamp with separate day, week and year numbers, and a quantity, minutes
 * and status. It holds values only: every accessor reads or writes one field with no check.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import java.sql.Timestamp;

public class RepairHistory extends PersistentObject {

	private BusinessUnit businessUnit;
	private Customer customer;
	/**
	 * customerOwned and pool are independent booleans; nothing here stops both from being true.
	 */
	private boolean customerOwned;
	/**
	 * Day, week and year are stored apart from repairDate, and nothing here derives them from it,
	 * so whoever sets them must keep them consistent.
	 */
	private int day;
	/**
	 * No initializer, so it holds the char default until setDbFlag runs; unlike
	 * PlantRepairTypeSettings, this class overrides no interface method for it.
	 */
	private char dbFlag;
	private DistributionPoint distributionPoint;
	/**
	 * A second business unit kept apart from businessUnit; the two need not match.
	 */
	private BusinessUnit invoicedBusinessUnit;
	private int minutes;
	private boolean pool;
	/**
	 * Stored beside the uniqueItem reference and not read from it.
	 */
	private String primaryID;
	private Product product;
	/**
	 * An int with no range check, so zero or negative values are accepted.
	 */
	private int quantity;
	/**
	 * A Timestamp, so it keeps the time of day, unlike the int day, week and year fields.
	 */
	private Timestamp repairDate;
	private RepairType repairType;
	/**
	 * A plain int; this class gives its values no meaning.
	 */
	private int status;
	private Supplier supplier;
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private int week;
	private int year;

	public RepairHistory() {
		super();
	}

	public RepairHistory(final long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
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

	public int getDay() {
		return day;
	}

	public void setDay(final int day) {
		this.day = day;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(final BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(final int minutes) {
		this.minutes = minutes;
	}

	public boolean isPool() {
		return pool;
	}

	public void setPool(final boolean pool) {
		this.pool = pool;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

	public Timestamp getRepairDate() {
		return repairDate;
	}

	public void setRepairDate(final Timestamp repairDate) {
		this.repairDate = repairDate;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(final RepairType repairType) {
		this.repairType = repairType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(final Supplier supplier) {
		this.supplier = supplier;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(final UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(final int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(final int year) {
		this.year = year;
	}
}
