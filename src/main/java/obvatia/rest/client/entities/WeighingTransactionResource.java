/*
 * Holds one weighing transaction as a bean typed by WeighingTransaction through
 * PersistentResource. The container, container type, customer, department, distribution point and
 * weighing category travel as nested resources, and the parent transaction as a bare long ID. Each
 * getter and setter reads or assigns one field directly; nothing is validated or computed.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.WeighingTransaction;

public class WeighingTransactionResource extends PersistentResource<WeighingTransaction> {

	private long creationTimestamp;
	private ContainerResource container;
	private ContainerTypeResource containerType;
	private CustomerResource customer;
	private DepartmentResource department;
	private DistributionPointResource distributionPoint;
	private WeighingCategoryResource weighingCategory;
	/**
	 * grossWeight and tareWeight are stored exactly as given; this class neither combines them nor
	 * checks that tare stays below gross.
	 */
	private double grossWeight;
	private double tareWeight;
	/**
	 * weightDecimals is kept beside the weights as a separate int and the doubles are not rounded
	 * to it, so a weight set as 12.3456 with weightDecimals 2 still reads back as 12.3456.
	 */
	private int weightDecimals;
	/**
	 * The sequence number is a String, so leading zeros or non-digit characters are kept as given.
	 */
	private String weighingSequenceNr;
	/**
	 * weighingTransactionType, origin, transferStatus and exchangeCartUndeliverable are raw int
	 * codes with no range check; because the last is an int, values other than 0 and 1 are kept
	 * too.
	 */
	private int weighingTransactionType;
	private int origin;
	private String brandType;
	/**
	 * Defaults to 0 when never set, so a reader sees 0 rather than null when no cancellation time
	 * was given.
	 */
	private long cancellationTimestamp;
	private int transferStatus;
	/**
	 * Defaults to 0 when no parent ID was set; the parent is neither loaded nor checked here.
	 */
	private long parentWeighingTransactionID;
	private int exchangeCartUndeliverable;

	public long getCreationTimestamp() {
		return creationTimestamp;
	}
	public void setCreationTimestamp(long deliveryTimestamp) {
		this.creationTimestamp = deliveryTimestamp;
	}
	public ContainerResource getContainer() {
		return container;
	}
	public void setContainer(ContainerResource container) {
		this.container = container;
	}
	public CustomerResource getCustomer() {
		return customer;
	}
	public void setCustomer(CustomerResource customer) {
		this.customer = customer;
	}
	public DepartmentResource getDepartment() {
		return department;
	}
	public void setDepartment(DepartmentResource department) {
		this.department = department;
	}
	public WeighingCategoryResource getWeighingCategory() {
		return weighingCategory;
	}
	public void setWeighingCategory(WeighingCategoryResource weighingCategory) {
		this.weighingCategory = weighingCategory;
	}
	public long getParentWeighingTransactionID() {
		return parentWeighingTransactionID;
	}
	public void setParentWeighingTransactionID(long parentWeighingTransactionID) {
		this.parentWeighingTransactionID = parentWeighingTransactionID;
	}
	public int getTransferStatus() {
		return transferStatus;
	}
	public void setTransferStatus(int transferStatus) {
		this.transferStatus = transferStatus;
	}
	public long getCancellationTimestamp() {
		return cancellationTimestamp;
	}
	public void setCancellationTimestamp(long cancellationTimestamp) {
		this.cancellationTimestamp = cancellationTimestamp;
	}
	public double getGrossWeight() {
		return grossWeight;
	}
	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}
	public double getTareWeight() {
		return tareWeight;
	}
	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}
	public ContainerTypeResource getContainerType() {
		return containerType;
	}
	public void setContainerType(ContainerTypeResource containerType) {
		this.containerType = containerType;
	}
	public DistributionPointResource getDistributionPoint() {
		return distributionPoint;
	}
	public void setDistributionPoint(DistributionPointResource distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
	public String getWeighingSequenceNr() {
		return weighingSequenceNr;
	}
	public void setWeighingSequenceNr(String weighingSequenceNr) {
		this.weighingSequenceNr = weighingSequenceNr;
	}
	public int getWeightDecimals() {
		return weightDecimals;
	}
	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}
	public int getWeighingTransactionType() {
		return weighingTransactionType;
	}
	public void setWeighingTransactionType(int weighingTransactionType) {
		this.weighingTransactionType = weighingTransactionType;
	}
	public int getOrigin() {
		return origin;
	}
	public void setOrigin(int origin) {
		this.origin = origin;
	}
	public String getBrandType() {
		return brandType;
	}
	public void setBrandType(String brandType) {
		this.brandType = brandType;
	}
	public int getExchangeCartUndeliverable() {
		return exchangeCartUndeliverable;
	}
	public void setExchangeCartUndeliverable(int exchangeCartUndeliverable) {
		this.exchangeCartUndeliverable = exchangeCartUndeliverable;
	}

}
