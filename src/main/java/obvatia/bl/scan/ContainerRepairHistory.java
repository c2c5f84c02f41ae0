/*
 * Records one repair done on a container: the ContainerRepairType used, the container and its
 * type, when it was repaired and created, and the creating system user's ID. Pricing fields sit
 * side by side (minutes, calculatedMinutes, timeIncrement, pricePerMinute, unitPrice, quantity and
 * amount), but the class derives none of them, so whoever fills the record computes them.
 * Customer, cost centre, distribution point and the two business units place the repair, and
 * invoiceHeader links it to an invoice.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.plant.BusinessUnit;
import java.sql.Timestamp;

public class ContainerRepairHistory extends PersistentObject {

	/**
	 * Stored as given; no relation to unitPrice, quantity or minutes is enforced.
	 */
	private double amount;
	private BusinessUnit businessUnit;
	/**
	 * Kept separately from minutes; both are plain ints, and neither is derived from the other
	 * here.
	 */
	private int calculatedMinutes;
	private Container container;
	/**
	 * Only a reference to the repair type; its defaultTime and timeIncrement are not copied into
	 * this record automatically.
	 */
	private ContainerRepairType containerRepairType;
	private ContainerType containerType;
	private CostCenter costCenter;
	/**
	 * Held as a raw long ID, not a reference, defaulting to 0.
	 */
	private long creationSystemUserID;
	/**
	 * creationTimestamp and repairTimestamp are set independently, so a record may be created at a
	 * different moment than the repair it describes.
	 */
	private Timestamp creationTimestamp;
	private Customer customer;
	private boolean customerOwned;
	private DistributionPoint distributionPoint;
	/**
	 * A second BusinessUnit besides businessUnit; the two are independent fields and may name
	 * different units.
	 */
	private BusinessUnit invoiceBusinessUnit;
	private InvoiceHeader invoiceHeader;
	private int minutes;
	private double pricePerMinute;
	private int quantity;
	private Timestamp repairTimestamp;
	/**
	 * Int status with no named values here; 0 when never set.
	 */
	private int status;
	/**
	 * Held separately from ContainerRepairType's timeIncrement, so changing the type object leaves
	 * this value as it was.
	 */
	private int timeIncrement;
	private double unitPrice;

	public ContainerRepairHistory() {
		super();
	}

	public ContainerRepairHistory(final long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(final double amount) {
		this.amount = amount;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public int getCalculatedMinutes() {
		return calculatedMinutes;
	}

	public void setCalculatedMinutes(final int calculatedMinutes) {
		this.calculatedMinutes = calculatedMinutes;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(final Container container) {
		this.container = container;
	}

	public ContainerRepairType getContainerRepairType() {
		return containerRepairType;
	}

	public void setContainerRepairType(final ContainerRepairType containerRepairType) {
		this.containerRepairType = containerRepairType;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(final ContainerType containerType) {
		this.containerType = containerType;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(final CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(final long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(final Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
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

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(final BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(final InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(final int minutes) {
		this.minutes = minutes;
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(final double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

	public Timestamp getRepairTimestamp() {
		return repairTimestamp;
	}

	public void setRepairTimestamp(final Timestamp repairTimestamp) {
		this.repairTimestamp = repairTimestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public int getTimeIncrement() {
		return timeIncrement;
	}

	public void setTimeIncrement(final int timeIncrement) {
		this.timeIncrement = timeIncrement;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(final double unitPrice) {
		this.unitPrice = unitPrice;
	}
}
