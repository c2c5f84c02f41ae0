/*
 * Holds one row of the assemble-packs dialog: delivery point, distribution point and date, product
 * with size and finishing method, three quantities and two status flags. It extends
 * PersistentObject. The id constructor hands its id to that base, and the no-argument constructor
 * relies on the base's own no-argument constructor. All accessors are plain and store values as
 * given.
 */
package obvatia.dto.ors;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Data of the order picking (OR pack) dialogs: assemble packs.
 */
public class DTOAssemblePacks extends PersistentObject {

	private DeliveryPoint deliveryPoint;
	private Product product;
	private DistributionPoint distributionPoint;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * A java.sql.Date, the JDBC type for a calendar day without a time of day.
	 */
	private Date deliveryDate;
	/**
	 * Each of the three quantities is stored as set; none is derived from the others here, so
	 * callers must fill all three themselves.
	 */
	private int toBeDeliveredQuantity;
	private int assembledQuantity;
	private int toDoQuantity;
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean packingNoteStatusChanged;
	private boolean processedByAnotherWorkstation;

	public DTOAssemblePacks() {
	}

	/**
	 * Hands the id to the PersistentObject constructor; the fields of this class stay at their
	 * defaults.
	 */
	public DTOAssemblePacks(long id) {
		super(id);
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getToBeDeliveredQuantity() {
		return toBeDeliveredQuantity;
	}

	public void setToBeDeliveredQuantity(int toBeDeliveredQuantity) {
		this.toBeDeliveredQuantity = toBeDeliveredQuantity;
	}

	public int getAssembledQuantity() {
		return assembledQuantity;
	}

	public void setAssembledQuantity(int assembledQuantity) {
		this.assembledQuantity = assembledQuantity;
	}

	public int getToDoQuantity() {
		return toDoQuantity;
	}

	public void setToDoQuantity(int toDoQuantity) {
		this.toDoQuantity = toDoQuantity;
	}

	public boolean isPackingNoteStatusChanged() {
		return packingNoteStatusChanged;
	}

	public void setPackingNoteStatusChanged(boolean packingNoteStatusChanged) {
		this.packingNoteStatusChanged = packingNoteStatusChanged;
	}

	public boolean isProcessedByAnotherWorkstation() {
		return processedByAnotherWorkstation;
	}

	public void setProcessedByAnotherWorkstation(boolean processedByAnotherWorkstation) {
		this.processedByAnotherWorkstation = processedByAnotherWorkstation;
	}
}
