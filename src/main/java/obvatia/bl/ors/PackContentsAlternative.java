/*
 * Persistent child record that links a product and size to a PackContents entry, with a sequence
 * number to order alternatives. It implements IPOChild and keeps a dbFlag character through the
 * interface accessors.
 */
package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class PackContentsAlternative extends PersistentObject implements IPOChild {

	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * A short, so values must stay within -32768 to 32767, and the setter accepts any of them,
	 * including duplicates.
	 */
	private short sequenceNumber;
	private PackContents packContents;

	public PackContentsAlternative() {
	}

	public PackContentsAlternative(long id) {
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

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public PackContents getPackContents() {
		return packContents;
	}

	public void setPackContents(PackContents packContents) {
		this.packContents = packContents;
	}

	/**
	 * Starts as 'X' on every new instance, whichever constructor is used.
	 */
	private char dbFlag = 'X';

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
