/*
 * Carries the generate statements dialog's choices as a Serializable bean: sort order, statement
 * date, ranges over customer number and chain code, and the invoice frequency and business unit
 * IDs. Values are stored as given; unset longs read 0, and unset strings and the date read null.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.Date;

/**
 * The choices of the generate statements dialog; sortOn -1 generates no statements.
 */
public class DTOGenerateStatementsDlgFilter implements Serializable {

	private int sortOn;
	private Date statementDate;
	/**
	 * Forms a range with maxCustomerNo; nothing here checks that the minimum is not above the
	 * maximum.
	 */
	private long minCustomerNo;
	private long maxCustomerNo;
	private long invoiceFrequencyID;
	/**
	 * The chain codes bound their range as strings and are kept without trimming or any change of
	 * case.
	 */
	private String minChainCode;
	private String maxChainCode;
	private long businessUnitID;

	public int getSortOn() {
		return sortOn;
	}

	public void setSortOn(int sortOn) {
		this.sortOn = sortOn;
	}

	public Date getStatementDate() {
		return statementDate;
	}

	public void setStatementDate(Date statementDate) {
		this.statementDate = statementDate;
	}

	public long getMinCustomerNo() {
		return minCustomerNo;
	}

	public void setMinCustomerNo(long minCustomerNo) {
		this.minCustomerNo = minCustomerNo;
	}

	public long getMaxCustomerNo() {
		return maxCustomerNo;
	}

	public void setMaxCustomerNo(long maxCustomerNo) {
		this.maxCustomerNo = maxCustomerNo;
	}

	public long getInvoiceFrequencyID() {
		return invoiceFrequencyID;
	}

	public void setInvoiceFrequencyID(long invoiceFrequencyID) {
		this.invoiceFrequencyID = invoiceFrequencyID;
	}

	public String getMinChainCode() {
		return minChainCode;
	}

	public void setMinChainCode(String minChainCode) {
		this.minChainCode = minChainCode;
	}

	public String getMaxChainCode() {
		return maxChainCode;
	}

	public void setMaxChainCode(String maxChainCode) {
		this.maxChainCode = maxChainCode;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

}
