/*
 * Plain data holder for one counted product on a soil count or ticket: the product, size and
 * finishing method, a ProductListPerCustomer reference, and four separate integer quantities. Each
 * value is read and written through its own accessor, with no checks.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A line of a soil count or soil ticket: the quantities of one product counted.
 */
public class SoilLine extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X' on every new line; setDbFlag is the only way to change it, and it accepts any
	 * character.
	 */
	private char dbFlag = 'X';
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private ProductListPerCustomer plpc;
	/**
	 * The four counts default to 0 and are neither checked nor tied to each other here, so
	 * negative values or values that disagree are kept as set.
	 */
	private int counted;
	private int countKeyPad;
	private int countAbused;
	private int abused;

	public SoilLine() {
	}

	public SoilLine(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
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

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}

	public int getCounted() {
		return counted;
	}

	public void setCounted(int counted) {
		this.counted = counted;
	}

	public int getCountKeyPad() {
		return countKeyPad;
	}

	public void setCountKeyPad(int countKeyPad) {
		this.countKeyPad = countKeyPad;
	}

	public int getCountAbused() {
		return countAbused;
	}

	public void setCountAbused(int countAbused) {
		this.countAbused = countAbused;
	}

	public int getAbused() {
		return abused;
	}

	public void setAbused(int abused) {
		this.abused = abused;
	}

}
