/*
 * Plain data holder for a bundle of unique items: who created and operated it, and where it
 * belongs (business unit, customer, distribution point, machine). It also holds what it contains
 * (product, size, finishing method, quantities) and its status and stay. It has no behaviour
 * beyond getters and setters. UniqueBundleProcessing reads its ID and quantity to store
 * validation, and UniqueBundleHistory and UniqueBundleItemLink point at it.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartmentMachine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Date;

public class UniqueBundle extends PersistentObject {

	/**
	 * Object fields like this start as null. Every getter returns the stored reference itself, so
	 * a caller that changes a returned object changes the bundle.
	 */
	private SysUserProfile bundleCreationUser;
	/**
	 * Stored as a short rather than a boolean, so it can hold more values than 0 and 1; it reads 0
	 * until set.
	 */
	private short bundleValidated;
	private BusinessUnit businessUnit;
	private String contentsType;
	/**
	 * Uses java.sql.Date, like UniqueItem's expiration date, not the java.util.Date used for other
	 * item dates. Getter and setter share the mutable Date object rather than copying it.
	 */
	private Date creationDate;
	private Customer customer;
	private boolean customerOwned;
	/**
	 * A primitive long, so a never-set number reads 0, not null.
	 */
	private long deliveryNoteNumber;
	private DistributionPoint distributionPoint;
	private Date expirationDate;
	private FinishingMethod finishingMethod;
	private SysUserProfile machineOperator;
	/**
	 * maxQuantity and quantity are independent ints that both read 0 until set; no code here keeps
	 * quantity at or below maxQuantity.
	 */
	private int maxQuantity;
	private boolean newItem;
	private Date outscanDate;
	private PlantDepartmentMachine plantDepartmentMachine;
	/**
	 * Identifier string of the bundle, separate from the numeric persistent ID that
	 * UniqueBundleProcessing passes on.
	 */
	private String primaryID;
	private Product product;
	private int quantity;
	private SizeDefinition sizeDefinition;
	/**
	 * Status and stay are held as objects here, while UniqueBundleHistory keeps them as plain long
	 * IDs.
	 */
	private Status status;
	private Stay stay;

	public UniqueBundle() {
		super();
	}

	public UniqueBundle(final long id) {
		super(id);
	}

	public SysUserProfile getBundleCreationUser() {
		return bundleCreationUser;
	}

	public void setBundleCreationUser(final SysUserProfile bundleCreationUser) {
		this.bundleCreationUser = bundleCreationUser;
	}

	public short getBundleValidated() {
		return bundleValidated;
	}

	public void setBundleValidated(final short bundleValidated) {
		this.bundleValidated = bundleValidated;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getContentsType() {
		return contentsType;
	}

	public void setContentsType(final String contentsType) {
		this.contentsType = contentsType;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final Date creationDate) {
		this.creationDate = creationDate;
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

	public long getDeliveryNoteNumber() {
		return deliveryNoteNumber;
	}

	public void setDeliveryNoteNumber(final long deliveryNoteNumber) {
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(final Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(final FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public SysUserProfile getMachineOperator() {
		return machineOperator;
	}

	public void setMachineOperator(final SysUserProfile machineOperator) {
		this.machineOperator = machineOperator;
	}

	public int getMaxQuantity() {
		return maxQuantity;
	}

	public void setMaxQuantity(final int maxQuantity) {
		this.maxQuantity = maxQuantity;
	}

	public boolean isNewItem() {
		return newItem;
	}

	public void setNewItem(final boolean newItem) {
		this.newItem = newItem;
	}

	public Date getOutscanDate() {
		return outscanDate;
	}

	public void setOutscanDate(final Date outscanDate) {
		this.outscanDate = outscanDate;
	}

	public PlantDepartmentMachine getPlantDepartmentMachine() {
		return plantDepartmentMachine;
	}

	public void setPlantDepartmentMachine(final PlantDepartmentMachine plantDepartmentMachine) {
		this.plantDepartmentMachine = plantDepartmentMachine;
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

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(final Stay stay) {
		this.stay = stay;
	}
}
