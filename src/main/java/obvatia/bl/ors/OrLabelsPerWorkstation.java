/*
 * Persistent record of a label quantity for one combination of product, finishing method, size and
 * sterilization run. It only holds references set by callers and adds no checks of its own. Any
 * reference may be null, and the quantity may be zero or negative, unless the caller prevents it.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class OrLabelsPerWorkstation extends PersistentObject {

	private Product product;
	private FinishingMethod finishingMethod;
	private SizeDefinition size;
	/**
	 * Links the label count to a run, the same SterilizationRun type that RecallPacksExecutor
	 * updates during a run-level recall.
	 */
	private SterilizationRun sterilizationRun;
	/**
	 * A plain int with no bounds enforced here.
	 */
	private int quantity;

	public OrLabelsPerWorkstation() {
	}

	public OrLabelsPerWorkstation(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
