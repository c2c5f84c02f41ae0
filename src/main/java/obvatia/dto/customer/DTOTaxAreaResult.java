/*
 * Holds a customer ID, a tax area ID and a confidence indicator, each read and set through a plain
 * accessor.
 */
package obvatia.dto.customer;

import java.io.Serializable;

/** A tax area that the tax service found for an address. */
public class DTOTaxAreaResult implements Serializable {
	private long customerID;
	/**
	 * Unlike the long customer ID, the tax area ID is a String; it defaults to null.
	 */
	private String taxAreaID;
	/**
	 * An int with no range check here; it is 0 until set.
	 */
	private int confidenceIndicator;


    private static final long serialVersionUID = 1L;


    public DTOTaxAreaResult() {
    }

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getTaxAreaID() {
		return taxAreaID;
	}

	public void setTaxAreaID(String taxAreaID) {
		this.taxAreaID = taxAreaID;
	}

	public int getConfidenceIndicator() {
		return confidenceIndicator;
	}

	public void setConfidenceIndicator(int confidenceIndicator) {
		this.confidenceIndicator = confidenceIndicator;
	}
}
