/*
 * Persistent child record that attaches a double factor to a ProductListPerCustomer. It implements
 * IPOChild, so it also carries a one-character dbFlag read and written through the interface
 * methods.
 */
package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

public class PLPCTreatmentCheckScheme extends PersistentObject implements IPOChild {

	private double factor;
	private ProductListPerCustomer productListPerCustomer;

	public PLPCTreatmentCheckScheme() {
	}

	public PLPCTreatmentCheckScheme(long id) {
		super(id);
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	/**
	 * The field initializer runs after super(id), so every new instance starts with 'X', including
	 * those built with an ID.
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
