/*
 * Holds one line of a laundry bag delivery: which product, in which size and finishing method, how
 * many pieces in total and how many confirmed, and a theoretical weight, with a back reference to
 * the owning LaundryBagDelivery. Plain state with getters and setters; nothing is validated or
 * derived here.
 */
package obvatia.bl.bag;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class LaundryBagDeliveryContents extends PersistentObject {

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Both counts are stored as given; nothing here keeps confirmedCounts at or below totalCounts
	 * or rejects negative values.
	 */
	private int totalCounts;
	private int confirmedCounts;
	private LaundryBagDelivery laundryBagDelivery;
	/**
	 * Set from outside; it is not computed here from the counts or the product.
	 */
	private double theoreticalWeight;

	public LaundryBagDeliveryContents() {
	}

	public LaundryBagDeliveryContents(long id) {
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

	public int getTotalCounts() {
		return totalCounts;
	}

	public void setTotalCounts(int totalCounts) {
		this.totalCounts = totalCounts;
	}

	public int getConfirmedCounts() {
		return confirmedCounts;
	}

	public void setConfirmedCounts(int confirmedCounts) {
		this.confirmedCounts = confirmedCounts;
	}

	public LaundryBagDelivery getLaundryBagDelivery() {
		return laundryBagDelivery;
	}

	public void setLaundryBagDelivery(LaundryBagDelivery laundryBagDelivery) {
		this.laundryBagDelivery = laundryBagDelivery;
	}

	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}
}
