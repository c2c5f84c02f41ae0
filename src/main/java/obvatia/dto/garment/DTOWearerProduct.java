/*
 * Holds the three IDs of a wearer's product line alongside what it inherits from PersistentObject.
 * The accessors only store and return values.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;

/** A product, size and finishing method of a wearer employment (the ID). */
public class DTOWearerProduct extends PersistentObject {

	/**
	 * The field and its accessors keep the spelling finshingMethodId, so callers must use that
	 * exact name.
	 */
	private long finshingMethodId;
	private long productId;
	private long sizeId;

	public long getFinshingMethodId() {
		return finshingMethodId;
	}

	public void setFinshingMethodId(final long finshingMethodId) {
		this.finshingMethodId = finshingMethodId;
	}

	public long getProductId() {
		return productId;
	}

	public void setProductId(final long productId) {
		this.productId = productId;
	}

	public long getSizeId() {
		return sizeId;
	}

	public void setSizeId(final long sizeId) {
		this.sizeId = sizeId;
	}
}
