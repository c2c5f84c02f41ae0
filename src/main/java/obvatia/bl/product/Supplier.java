/*
 * Holds a supplier's number, name, currency and type code as a persistent object. The supplier
 * number is separate from the database ID.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

/**
 * A supplier of products.
 */
public class Supplier extends PersistentObject {

	/**
	 * An int set only through the setter, and zero until then.
	 */
	private int supplierNumber;
	private String name;
	private Currency currency;
	/**
	 * A bare int, and this class gives its values no meaning.
	 */
	private int supplierType;

	public Supplier() {
	}

	public Supplier(long id) {
		super(id);
	}

	public int getSupplierNumber() {
		return supplierNumber;
	}

	public void setSupplierNumber(int supplierNumber) {
		this.supplierNumber = supplierNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public int getSupplierType() {
		return supplierType;
	}

	public void setSupplierType(int supplierType) {
		this.supplierType = supplierType;
	}
}
