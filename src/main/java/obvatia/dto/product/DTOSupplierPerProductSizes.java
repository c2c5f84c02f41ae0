/*
 * Immutable serializable row: all five values are given to the constructor and exposed through
 * getters only.
 */
package obvatia.dto.product;

import java.io.Serializable;

/** A supplier that delivers a product size: the supplier and the aggregated supplier product (size) that links them. */
public class DTOSupplierPerProductSizes implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long supplierID;
	private final long supplierNumber;
	private final String supplierName;
	/**
	 * Only IDs are kept here, not the aggregated supplier objects themselves.
	 */
	private final long aggSupplierProductID;
	private final long aggSupplierProductSizeID;

	/**
	 * With no no-argument constructor, a row can only be made with every value; supplierName may
	 * be null, as nothing checks it.
	 */
	public DTOSupplierPerProductSizes(long supplierID, long supplierNumber, String supplierName, long aggSupplierProductID,
			long aggSupplierProductSizeID) {
		this.supplierID = supplierID;
		this.supplierNumber = supplierNumber;
		this.supplierName = supplierName;
		this.aggSupplierProductID = aggSupplierProductID;
		this.aggSupplierProductSizeID = aggSupplierProductSizeID;
	}

	public long getSupplierID() {
		return supplierID;
	}

	public long getSupplierNumber() {
		return supplierNumber;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public long getAggSupplierProductID() {
		return aggSupplierProductID;
	}

	public long getAggSupplierProductSizeID() {
		return aggSupplierProductSizeID;
	}
}
