/*
 * A persisted record that ties a pick list line to a product, a size and a location code, with a
 * quantity, held in plain accessor fields.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A pick list line with the active stock locations its items are in. */
public class PickListLineAS extends PersistentObject {

	private long pickListLineID;
	private long productID;
	private long sizeDefinitionID;
	/**
	 * Holds the location as its code text rather than as an ID, unlike PickListLineLocation.
	 */
	private String locationCode;
	private long quantity;

	public PickListLineAS() {
		super();
	}

	public PickListLineAS(final long id) {
		super(id);
	}

	public long getPickListLineID() {
		return pickListLineID;
	}

	public void setPickListLineID(final long pickListLineID) {
		this.pickListLineID = pickListLineID;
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

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(final String locationCode) {
		this.locationCode = locationCode;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}
}
