/*
 * Persistent record of one product, in a size and finishing method, for a distribution point on a
 * delivery date, carrying several integer counts. These are ordered quantities, standard, soil and
 * not-soil counts, and delivered amounts, and each quantity and delivered amount is paired with a
 * COG variant. Nothing here derives one count from another, so every value is read back exactly as
 * it was set.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class CleanCountDelivery extends PersistentObject {

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private int scanOutPool;
	/**
	 * quantity and quantityCOG sit side by side, as do delivered and deliveredCOG, and each value
	 * is set on its own, so a caller that changes both must set both.
	 */
	private int quantity;
	private int quantityCOG;
	private DistributionPoint distributionPoint;
	/**
	 * No relation among these three counts is enforced, so standardCount is not tied to soilCount
	 * plus notSoilCount.
	 */
	private int standardCount;
	private int soilCount;
	private int notSoilCount;
	private int delivered;
	private int deliveredCOG;
	/**
	 * A java.sql.Date, the same type the other delivery classes in this package use for delivery
	 * days.
	 */
	private Date deliveryDate;

	public CleanCountDelivery() {
	}

	public CleanCountDelivery(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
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

	public int getScanOutPool() {
		return scanOutPool;
	}

	public void setScanOutPool(int scanOutPool) {
		this.scanOutPool = scanOutPool;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantityCOG() {
		return quantityCOG;
	}

	public void setQuantityCOG(int quantityCOG) {
		this.quantityCOG = quantityCOG;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public int getStandardCount() {
		return standardCount;
	}

	public void setStandardCount(int standardCount) {
		this.standardCount = standardCount;
	}

	public int getSoilCount() {
		return soilCount;
	}

	public void setSoilCount(int soilCount) {
		this.soilCount = soilCount;
	}

	public int getNotSoilCount() {
		return notSoilCount;
	}

	public void setNotSoilCount(int notSoilCount) {
		this.notSoilCount = notSoilCount;
	}

	public int getDelivered() {
		return delivered;
	}

	public void setDelivered(int delivered) {
		this.delivered = delivered;
	}

	public int getDeliveredCOG() {
		return deliveredCOG;
	}

	public void setDeliveredCOG(int deliveredCOG) {
		this.deliveredCOG = deliveredCOG;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
}
