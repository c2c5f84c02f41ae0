/*
 * Holds one delivery scan as a plain persistent record whose getters return and setters store
 * values unchanged, except the planned delivery date. Customer, distribution point, delivery
 * point, department, product, size, item and wearer employment are held through Link types.
 * Business unit, plant department, finishing method, locker, stay, reason code and route control
 * are held as their own objects. Nothing is validated or derived here: callers fill the fields and
 * read them back.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import java.sql.Timestamp;
import java.util.Date;

public class DeliveryScan extends PersistentObject {

	/**
	 * A free string; the setter checks neither its format nor its length.
	 */
	private String batchNumber;
	/**
	 * Independent of internalProcessingBU: setting one business unit never changes the other.
	 */
	private BusinessUnit businessUnit;
	/**
	 * Like fromStock, this is false on a new object until its setter is called.
	 */
	private boolean chargeWashing;
	private CustomerLink customerLink;
	private DistributionPointLink distributionPointLink;
	private FinishingMethod finishingMethod;
	private boolean fromStock;
	private BusinessUnit internalProcessingBU;
	private Locker locker;
	/**
	 * Starts at 0 and has no range check, so negative counts are stored as given.
	 */
	private int numberOfDispatchCards;
	/**
	 * Written fully qualified because the java.util.Date import owns the simple name Date in this
	 * file.
	 */
	private java.sql.Date plannedDeliveryDate;
	private PlantDepartment plantDepartment;
	private Stay previousStay;
	private ProductLink productLink;
	private ReasonCode reasonCode;
	private RouteControl routeControl;
	private String scanStation;
	/**
	 * Kept apart from plannedDeliveryDate and stored exactly as passed, with no conversion.
	 */
	private Timestamp scanTimeStamp;
	private SizeDefinitionLink sizeDefinitionLink;
	private UniqueItemLink uniqueItemLink;
	private WearerEmploymentLink wearerEmploymentLink;

	/**
	 * Leaves every reference null, both booleans false and the dispatch card count 0.
	 */
	public DeliveryScan() {
		super();
	}

	public DeliveryScan(final long id) {
		super(id);
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(final String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isChargeWashing() {
		return chargeWashing;
	}

	public void setChargeWashing(final boolean chargeWashing) {
		this.chargeWashing = chargeWashing;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(final CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(final DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(final FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public boolean isFromStock() {
		return fromStock;
	}

	public void setFromStock(final boolean fromStock) {
		this.fromStock = fromStock;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(final BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public Locker getLocker() {
		return locker;
	}

	public void setLocker(final Locker locker) {
		this.locker = locker;
	}

	public int getNumberOfDispatchCards() {
		return numberOfDispatchCards;
	}

	public void setNumberOfDispatchCards(final int numberOfDispatchCards) {
		this.numberOfDispatchCards = numberOfDispatchCards;
	}

	/**
	 * Returns the stored object itself, so a change a caller makes to it also shows in this scan.
	 */
	public java.sql.Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	/**
	 * Null stays null, and a java.sql.Date is stored as the same object. Any other Date is
	 * rewrapped: a java.util.Date whose getTime() is 1000 becomes a new java.sql.Date with
	 * getTime() 1000, with the time of day kept. A Timestamp is not a java.sql.Date, so it also
	 * takes the rewrap branch.
	 */
	public void setPlannedDeliveryDate(final Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate == null || plannedDeliveryDate instanceof java.sql.Date ? (java.sql.Date) plannedDeliveryDate
				: new java.sql.Date(plannedDeliveryDate.getTime());
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(final PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public Stay getPreviousStay() {
		return previousStay;
	}

	public void setPreviousStay(final Stay previousStay) {
		this.previousStay = previousStay;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(final ProductLink productLink) {
		this.productLink = productLink;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(final RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(final String scanStation) {
		this.scanStation = scanStation;
	}

	public Timestamp getScanTimeStamp() {
		return scanTimeStamp;
	}

	public void setScanTimeStamp(final Timestamp scanTimeStamp) {
		this.scanTimeStamp = scanTimeStamp;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(final SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(final UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(final WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	/**
	 * Declared after the other accessors but behaves like them: null until set, stored unchanged.
	 */
	private DeliveryPointLink deliveryPointLink;

	public DeliveryPointLink getDeliveryPointLink() {
		return deliveryPointLink;
	}

	public void setDeliveryPointLink(final DeliveryPointLink deliveryPointLink) {
		this.deliveryPointLink = deliveryPointLink;
	}

	/**
	 * Null on a new object, and the setter stores it without checks like the other links.
	 */
	private DepartmentLink departmentLink;

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(final DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}
}
