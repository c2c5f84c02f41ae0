/*
 * Pairs a product with a size definition and a sequence number, as a bean typed on
 * PackContentsAlternative with plain accessors and no checks.
 */
package obvatia.rest.client.entities.ors;

import obvatia.bl.ors.PackContentsAlternative;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;

public class PackContentsAlternativeResource extends PersistentResource<PackContentsAlternative> {
	private ProductResource product;
	private SizeDefinitionResource sizeDefinition;
	/**
	 * A short, so values must lie between -32768 and 32767; nothing here checks ordering or
	 * uniqueness against other alternatives.
	 */
	private short sequenceNumber;

	public ProductResource getProduct() {return product;}
	public void setProduct(ProductResource product) {this.product = product;}
	
	public SizeDefinitionResource getSizeDefinition() {	return sizeDefinition; }
	public void setSizeDefinition(SizeDefinitionResource sizeDefinition) { this.sizeDefinition = sizeDefinition; }
	
	public short getSequenceNumber() {return this.sequenceNumber;}
	public void setSequenceNumber(short sequenceNumber) {this.sequenceNumber = sequenceNumber;}
	
	
}
