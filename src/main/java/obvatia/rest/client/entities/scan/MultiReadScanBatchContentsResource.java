/*
 * Holds one entry of a multi-read scan batch: the product and size as nested resources, plus three
 * long identifiers that tie the entry to a unique item, to its batch and to a pack contents
 * record; the accessors only store and return values.
 */
package obvatia.rest.client.entities.scan;

import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;

public class MultiReadScanBatchContentsResource extends PersistentResource<MultiReadScanBatchContents> {

	
	private ProductResource product;
	private SizeDefinitionResource sizeDefinition;
	/**
	 * The three ids are raw longs rather than nested resources, so an unset id reads 0, and
	 * nothing here checks that it points at an existing record.
	 */
	private long uniqueItemID;
	private long multiReadScanBatchID;
	private long packContentsID;
	
	public ProductResource getProduct() {
		return product;
	}
	public void setProduct(ProductResource product) {
		this.product = product;
	}
	public SizeDefinitionResource getSizeDefinition() {
		return sizeDefinition;
	}
	public void setSizeDefinition(SizeDefinitionResource sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}


	public long getUniqueItemID() {
		return uniqueItemID;
	}
	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}
	public long getMultiReadScanBatchID() {
		return multiReadScanBatchID;
	}
	public void setMultiReadScanBatchID(long multiReadScanBatchID) {
		this.multiReadScanBatchID = multiReadScanBatchID;
	}
	public long getPackContentsID() {
		return packContentsID;
	}
	public void setPackContentsID(long packContentsID) {
		this.packContentsID = packContentsID;
	}
}
