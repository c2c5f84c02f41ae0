/*
 * Persistent line of a multi-read scan batch: the raw ID code that was read, the batch it belongs
 * to, and what it resolved to, namely pack contents, product, size and a non-pool unique item, or
 * a rejection reason.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class MultiReadScanBatchContents extends PersistentObject {

	/**
	 * Back-reference to the header; MultiReadScanBatch holds no list of its lines, so lines can
	 * only be found from this side.
	 */
	private MultiReadScanBatch multiReadScanBatch;
	private PackContents packContents;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Typed as UniqueItemNonPool, unlike OutOfCirculationHistory, which references UniqueItem.
	 */
	private UniqueItemNonPool uniqueItem;
	private String IDCode;
	/**
	 * Null until a MultiReadExceptionReason is set; the getter and setter are named
	 * multiReadException even though the type is the reason.
	 */
	private MultiReadExceptionReason multiReadException;

	public MultiReadScanBatchContents() {
		super();
	}

	public MultiReadScanBatchContents(final long id) {
		super(id);
	}

	public MultiReadScanBatch getMultiReadScanBatch() {
		return multiReadScanBatch;
	}

	public void setMultiReadScanBatch(final MultiReadScanBatch multiReadScanBatch) {
		this.multiReadScanBatch = multiReadScanBatch;
	}

	public PackContents getPackContents() {
		return packContents;
	}

	public void setPackContents(final PackContents packContents) {
		this.packContents = packContents;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public UniqueItemNonPool getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(final UniqueItemNonPool uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public String getIDCode() {
		return IDCode;
	}

	public void setIDCode(String IDCode) {
		this.IDCode = IDCode;
	}

	public MultiReadExceptionReason getMultiReadException() {
		return multiReadException;
	}

	public void setMultiReadException(MultiReadExceptionReason multiReadException) {
		this.multiReadException = multiReadException;
	}
}
