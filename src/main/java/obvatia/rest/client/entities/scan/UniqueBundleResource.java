/*
 * Carries one unique bundle as plain data: its identifier, product, size, finishing method,
 * quantities, ownership, status, stay, business unit, customer, weight, placement ids and several
 * dates. Nested values are other resources, except the reason code, which is the business-layer
 * type itself. Every accessor stores or returns its field unchanged, with no validation and no
 * link between fields.
 */
package obvatia.rest.client.entities.scan;

import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleReasonCode;
import obvatia.rest.client.entities.BusinessUnitResource;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;
import obvatia.rest.client.entities.StatusResource;
import obvatia.rest.client.entities.StayResource;

public class UniqueBundleResource extends PersistentResource<UniqueBundle> {

	private String primaryID;
	/**
	 * Kept beside the customer resource below; neither is derived from the other, so a caller that
	 * changes one must set the other to keep them in step.
	 */
	private long internalCustomerNumber;
	private ProductResource product;
	private SizeDefinitionResource sizeDefinition;
	private FinishingMethodResource finishingMethod;
	private int quantity;
	/**
	 * Nothing here enforces quantity not exceeding maxQuantity; both start at 0 and take any int.
	 */
	private int maxQuantity;
	private boolean customerOwned;
	/**
	 * Unlike the other nested values, this is the business-layer type rather than a resource, so
	 * it is passed through as is.
	 */
	private UniqueBundleReasonCode reasonCode;
	private StatusResource status;
	private StayResource stay;
	private BusinessUnitResource businessUnit;
	private CustomerResource customer;
	/**
	 * A double, unlike the long weights used elsewhere in these resources, so fractional values
	 * survive here.
	 */
	private double productTheoreticalWeight;
	private boolean newItem;
	/**
	 * These two placement ids are raw longs; an unset one reads 0.
	 */
	private long distributionPointID;
	private long plantDepartmentMachineID;
	/**
	 * Held as a short rather than a boolean, so any small number can be stored; this class gives
	 * the values no meaning.
	 */
	private short bundleValidated;
	/**
	 * The three date fields are plain longs with no unit conversion in this class; an unset date
	 * reads 0.
	 */
	private long outscanDate;
	private long deliveryNoteNumber;
	/**
	 * A free string; no set of allowed values is enforced here.
	 */
	private String contentsType;
	private long expirationDate;
	private long creationDate;
	
	public String getPrimaryID() {
		return primaryID;
	}
	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}
	public long getInternalCustomerNumber() {
		return internalCustomerNumber;
	}
	public void setInternalCustomerNumber(long internalCustomerNumber) {
		this.internalCustomerNumber = internalCustomerNumber;
	}
	public ProductResource getProduct() {
		return product;
	}
	public void setProduct(ProductResource product) {
		this.product = product;
	}
	public SizeDefinitionResource getSizeDefinition() {
		return sizeDefinition;
	}
	public void setSizeDefinition(SizeDefinitionResource sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
	public FinishingMethodResource getFinishingMethod() {
		return finishingMethod;
	}
	public void setFinishingMethod(FinishingMethodResource finishingMethod) {
		this.finishingMethod = finishingMethod;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public int getMaxQuantity() {
		return maxQuantity;
	}
	public void setMaxQuantity(int maxQuantity) {
		this.maxQuantity = maxQuantity;
	}
	public boolean isCustomerOwned() {
		return customerOwned;
	}
	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}
	public UniqueBundleReasonCode getReasonCode() {
		return reasonCode;
	}
	public void setReasonCode(UniqueBundleReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}
	public StatusResource getStatus() {
		return status;
	}
	public void setStatus(StatusResource status) {
		this.status = status;
	}
	public StayResource getStay() {
		return stay;
	}
	public void setStay(StayResource stay) {
		this.stay = stay;
	}
	public BusinessUnitResource getBusinessUnit() {
		return businessUnit;
	}
	public void setBusinessUnit(BusinessUnitResource businessUnit) {
		this.businessUnit = businessUnit;
	}
	public CustomerResource getCustomer() {
		return customer;
	}
	public void setCustomer(CustomerResource customer) {
		this.customer = customer;
	}
	public double getProductTheoreticalWeight() {
		return productTheoreticalWeight;
	}
	public void setProductTheoreticalWeight(double productTheoreticalWeight) {
		this.productTheoreticalWeight = productTheoreticalWeight;
	}
	public boolean isNewItem() {
		return newItem;
	}
	public void setNewItem(boolean newItem) {
		this.newItem = newItem;
	}
	public long getDistributionPointID() {
		return distributionPointID;
	}
	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}
	public long getPlantDepartmentMachineID() {
		return plantDepartmentMachineID;
	}
	public void setPlantDepartmentMachineID(long plantDepartmentMachineID) {
		this.plantDepartmentMachineID = plantDepartmentMachineID;
	}
	public short getBundleValidated() {
		return bundleValidated;
	}
	public void setBundleValidated(short bundleValidated) {
		this.bundleValidated = bundleValidated;
	}
	public long getOutscanDate() {
		return outscanDate;
	}
	public void setOutscanDate(long outscanDate) {
		this.outscanDate = outscanDate;
	}
	public long getDeliveryNoteNumber() {
		return deliveryNoteNumber;
	}
	public void setDeliveryNoteNumber(long deliveryNoteNumber) {
		this.deliveryNoteNumber = deliveryNoteNumber;
	}
	public String getContentsType() {
		return contentsType;
	}
	public void setContentsType(String contentsType) {
		this.contentsType = contentsType;
	}
	public long getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
	public long getCreationDate() {
		return creationDate;
	}
	/**
	 * Like every setter in this class, this stores the value unchanged, so any range or ordering
	 * rule between creation, outscan and expiration dates must be kept by the caller.
	 */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

}
