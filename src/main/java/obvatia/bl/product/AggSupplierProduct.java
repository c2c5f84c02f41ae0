/*
 * Holds one supplier product row by IDs rather than object references: the supplier, the supplier
 * model, an ordering terms level and a pricing terms level, plus dates when the row becomes active
 * and inactive. It is a plain persistent bean, and nothing here checks that the active date comes
 * before the inactive date.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProduct extends PersistentObject {

	/**
	 * Raw IDs, 0 until set; no supplier or model object is loaded.
	 */
	private long supplierID;
	private long supplierModelID;
	/**
	 * Plain ints; no check ties them to the levels stored on AggSupplierOrderingTerms or
	 * AggSupplierPriceTerms.
	 */
	private int orderTermsLevel;
	private int priceTermsLevel;
	/**
	 * Both dates are java.sql.Date and may stay null; the order between them is not enforced here.
	 */
	private java.sql.Date dateActive;
	private java.sql.Date dateInactive;


	public AggSupplierProduct() {
	}

	public AggSupplierProduct(long id) {
		super(id);
	}

	public long getSupplierID() {
		return supplierID;
	}

	public void setSupplierID(long supplierID) {
		this.supplierID = supplierID;
	}

	public long getSupplierModelID() {
		return supplierModelID;
	}

	public void setSupplierModelID(long supplierModelID) {
		this.supplierModelID = supplierModelID;
	}

	public int getOrderTermsLevel() {
		return orderTermsLevel;
	}

	public void setOrderTermsLevel(int orderTermsLevel) {
		this.orderTermsLevel = orderTermsLevel;
	}

	public int getPriceTermsLevel() {
		return priceTermsLevel;
	}

	public void setPriceTermsLevel(int priceTermsLevel) {
		this.priceTermsLevel = priceTermsLevel;
	}

	public java.sql.Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(java.sql.Date dateActive) {
		this.dateActive = dateActive;
	}

	public java.sql.Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(java.sql.Date dateInactive) {
		this.dateInactive = dateInactive;
	}
}
