/*
 * Row for a counted quantity of one product variant in a cleanroom batch, unlike
 * CleanroomBatchContent, which holds a single unique item. Product link, size definition link and
 * finishing method together name the variant, quantity and weight give the amount, and the batch
 * customer, customer container, delivery variations, soil count and sterilization run place it.
 * All values pass through unchecked setters.
 */
package obvatia.bl.ors;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

/** A counted quantity of a product in a cleanroom batch (table CLEANROOMBATCHCOUNTCONTENT). */
public class CleanroomBatchCountContent extends PersistentObject {

	/**
	 * Fixed serialization version, as in CleanroomBatchContent.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The batch is reached only through this customer entry; unlike CleanroomBatchContent, there
	 * is no direct batch field.
	 */
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	private FinishingMethod finishingMethod;
	/**
	 * Plain String, not a reference, so no lookup or validation happens here.
	 */
	private String customerContainer;
	/**
	 * int with no sign check; 0 until set.
	 */
	private int quantity;
	private DeliveryVariations deliveryVariations;
	private Workstation entryWorkstation;
	/**
	 * Stored apart from quantity; changing quantity does not change the weight, so both are set
	 * together.
	 */
	private double productWeight;
	private SoilCount soilCount;
	/**
	 * null until set, as are all references here.
	 */
	private SterilizationRun sterilizationRun;
	/**
	 * Own copy, separate from CleanroomBatchCustomer's requiredSterilizationDate; nothing keeps
	 * the two in step.
	 */
	private Date requiredSterilizationDate;

	public CleanroomBatchCountContent() {
	}

	public CleanroomBatchCountContent(long id) {
		super(id);
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public DeliveryVariations getDeliveryVariations() {
		return deliveryVariations;
	}

	public void setDeliveryVariations(DeliveryVariations deliveryVariations) {
		this.deliveryVariations = deliveryVariations;
	}

	public Workstation getEntryWorkstation() {
		return entryWorkstation;
	}

	public void setEntryWorkstation(Workstation entryWorkstation) {
		this.entryWorkstation = entryWorkstation;
	}

	public double getProductWeight() {
		return productWeight;
	}

	public void setProductWeight(double productWeight) {
		this.productWeight = productWeight;
	}

	public SoilCount getSoilCount() {
		return soilCount;
	}

	public void setSoilCount(SoilCount soilCount) {
		this.soilCount = soilCount;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public Date getRequiredSterilizationDate() {
		return requiredSterilizationDate;
	}

	public void setRequiredSterilizationDate(Date requiredSterilizationDate) {
		this.requiredSterilizationDate = requiredSterilizationDate;
	}
}
