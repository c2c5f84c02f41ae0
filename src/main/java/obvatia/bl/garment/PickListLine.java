/*
 * A persisted pick list line: the pick list, product and size by ID, the quantity to pick, and a
 * flag for picking with differences.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class PickListLine extends PersistentObject {

	private long pickListID;
	private long productID;
	private long sizeDefinitionID;
	private long quantity;
	/**
	 * When picking is completed with differences, PickListGenerator leaves the picked quantities
	 * as recorded instead of filling them up to the quantity to pick.
	 */
	private boolean pickWithDiff;


	public PickListLine() {
		super();
	}

	public PickListLine(final long id) {
		super(id);
	}

	public long getPickListID() {
		return pickListID;
	}

	public void setPickListID(final long pickListID) {
		this.pickListID = pickListID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(final long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(final long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}

	public boolean isPickWithDiff() {
		return pickWithDiff;
	}

	public void setPickWithDiff(final boolean pickWithDiff) {
		this.pickWithDiff = pickWithDiff;
	}
}
