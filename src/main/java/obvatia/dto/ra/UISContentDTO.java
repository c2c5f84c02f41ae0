/*
 * Mutable serializable bean with a getter and a setter per field and no logic. It ties a product
 * to a content product, together with a description, an inventory quantity, two barcodes and a
 * packing sequence.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class UISContentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * productId and contentProductId are separate longs; nothing here stops them from being equal
	 * or zero.
	 */
	private long productId;
	private long contentProductId;
	private String description;
	private int inventoryQuantity;
	private String productBarcode;
	/**
	 * secondaryProductBarcode is independent of productBarcode and may stay null while the first
	 * is set.
	 */
	private String secondaryProductBarcode;
	/**
	 * packingSequence is only stored; this class does no sorting by it.
	 */
	private int packingSequence;

	public long getProductId() {
		return productId;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public long getContentProductId() {
		return contentProductId;
	}

	public void setContentProductId(long contentProductId) {
		this.contentProductId = contentProductId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getInventoryQuantity() {
		return inventoryQuantity;
	}

	public void setInventoryQuantity(int inventoryQuantity) {
		this.inventoryQuantity = inventoryQuantity;
	}

	public String getProductBarcode() {
		return productBarcode;
	}

	public void setProductBarcode(String productBarcode) {
		this.productBarcode = productBarcode;
	}

	public String getSecondaryProductBarcode() {
		return secondaryProductBarcode;
	}

	public void setSecondaryProductBarcode(String secondaryProductBarcode) {
		this.secondaryProductBarcode = secondaryProductBarcode;
	}

	public int getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}
}
