/*
 * Carries one item's ids and value figures as plain fields, with no persistence base class or
 * behaviour; every accessor reads or writes a single field.
 */
package obvatia.bl.scan;

import java.util.Date;

/** One wearer's item of the not-scanned-products report: its keys, age and residual value data. */
public class UniqueItemNonPoolDTO {

	/**
	 * The item's own id, exposed as getID and setID in upper case, unlike the other id accessors.
	 */
	private long id;
	/**
	 * Related records are held as bare long ids, 0 when unset, so no object is loaded with the
	 * row.
	 */
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private long customerID;
	/**
	 * Amounts are doubles stored as given; nothing here computes the residual value from the
	 * prices, days or washes.
	 */
	private double residualValueAmount;
	private int daysInCircPrevIssue;
	/**
	 * Stored by reference, not copied, so changes to the caller's Date show through the getter.
	 */
	private Date lastIssueDate;
	private int washesTotal;
	/**
	 * The first-use and last-use replacement prices are independent fields, as in
	 * UniqueItemFixedInfo.
	 */
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	/**
	 * A single flag code string, null when unset; one item carries at most one code here.
	 */
	private String uniqueItemFlagCode;

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public double getResidualValueAmount() {
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount) {
		this.residualValueAmount = residualValueAmount;
	}

	public int getDaysInCircPrevIssue() {
		return daysInCircPrevIssue;
	}

	public void setDaysInCircPrevIssue(int daysInCircPrevIssue) {
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public int getWashesTotal() {
		return washesTotal;
	}

	public void setWashesTotal(int washesTotal) {
		this.washesTotal = washesTotal;
	}

	public double getHistReplacementPriceFirstUse() {
		return histReplacementPriceFirstUse;
	}

	public void setHistReplacementPriceFirstUse(double histReplacementPriceFirstUse) {
		this.histReplacementPriceFirstUse = histReplacementPriceFirstUse;
	}

	public double getHistReplacementPriceLastUse() {
		return histReplacementPriceLastUse;
	}

	public void setHistReplacementPriceLastUse(double histReplacementPriceLastUse) {
		this.histReplacementPriceLastUse = histReplacementPriceLastUse;
	}

	public String getUniqueItemFlagCode() {
		return uniqueItemFlagCode;
	}

	public void setUniqueItemFlagCode(String uniqueItemFlagCode) {
		this.uniqueItemFlagCode = uniqueItemFlagCode;
	}
}
