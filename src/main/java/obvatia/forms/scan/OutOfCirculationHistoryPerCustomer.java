/*
 * Data holder that extends OutOfCirculationHistory with customer, wearer, cost center, invoice
 * unit, product, size and reason fields for display. Every field has a plain getter and setter,
 * and nothing is checked or derived, except that setReasonCode writes the same field as
 * setReasonCodeText.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.OutOfCircHistExtraInfo;
import obvatia.bl.scan.OutOfCirculationHistory;

/** A line of the out-of-circulation history of a customer's items, with the codes and names shown in its screen. */
public class OutOfCirculationHistoryPerCustomer extends OutOfCirculationHistory {

	/**
	 * Codes and descriptions come in pairs that are set separately; nothing keeps a code
	 * consistent with its description, and unset strings stay null.
	 */
	private String costCenterCode;
	private String costCenterDesc;
	private String custName;
	/**
	 * Number fields stay 0 until their setter runs, so a 0 cannot be told apart from a value that
	 * was never set.
	 */
	private long custNo;
	private long customerLinkID;
	private long distributionPointNumber;
	/**
	 * Holds the reference passed to setExtraInfo, so later changes to that object show through
	 * getExtraInfo.
	 */
	private OutOfCircHistExtraInfo extraInfo;
	private String invoiceBUCode;
	private String invoiceBUDesc;
	private String prodCode;
	private String prodDesc;
	/**
	 * The rag reason pair is kept apart from the reason code pair and from reasonCodeText.
	 */
	private String ragReasonCode;
	private String ragReasonDesc;
	/**
	 * Both setReasonCodeText and setReasonCode write this field, and the later call wins.
	 */
	private String reasonCodeText;
	private String reasonCodeDesc;
	private String rowcode;
	private String sizeCode;
	private String sizeDesc;
	private String wearerName;
	private long wearerNo;

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(final String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public String getCostCenterDesc() {
		return costCenterDesc;
	}

	public void setCostCenterDesc(final String costCenterDesc) {
		this.costCenterDesc = costCenterDesc;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustName(final String custName) {
		this.custName = custName;
	}

	public long getCustNo() {
		return custNo;
	}

	public void setCustNo(final long custNo) {
		this.custNo = custNo;
	}

	public long getCustomerLinkID() {
		return customerLinkID;
	}

	public void setCustomerLinkID(final long customerLinkID) {
		this.customerLinkID = customerLinkID;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(final long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public OutOfCircHistExtraInfo getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(final OutOfCircHistExtraInfo extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getInvoiceBUCode() {
		return invoiceBUCode;
	}

	public void setInvoiceBUCode(final String invoiceBUCode) {
		this.invoiceBUCode = invoiceBUCode;
	}

	public String getInvoiceBUDesc() {
		return invoiceBUDesc;
	}

	public void setInvoiceBUDesc(final String invoiceBUDesc) {
		this.invoiceBUDesc = invoiceBUDesc;
	}

	public String getProdCode() {
		return prodCode;
	}

	public void setProdCode(final String prodCode) {
		this.prodCode = prodCode;
	}

	public String getProdDesc() {
		return prodDesc;
	}

	public void setProdDesc(final String prodDesc) {
		this.prodDesc = prodDesc;
	}

	public String getRagReasonCode() {
		return ragReasonCode;
	}

	public void setRagReasonCode(final String ragReasonCode) {
		this.ragReasonCode = ragReasonCode;
	}

	public String getRagReasonDesc() {
		return ragReasonDesc;
	}

	public void setRagReasonDesc(final String ragReasonDesc) {
		this.ragReasonDesc = ragReasonDesc;
	}

	public String getReasonCodeText() {
		return reasonCodeText;
	}

	public void setReasonCodeText(final String reasonCodeText) {
		this.reasonCodeText = reasonCodeText;
	}

	public String getReasonCodeDesc() {
		return reasonCodeDesc;
	}

	public void setReasonCodeDesc(final String reasonCodeDesc) {
		this.reasonCodeDesc = reasonCodeDesc;
	}

	public String getRowcode() {
		return rowcode;
	}

	public void setRowcode(final String rowcode) {
		this.rowcode = rowcode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(final String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public void setSizeDesc(final String sizeDesc) {
		this.sizeDesc = sizeDesc;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(final String wearerName) {
		this.wearerName = wearerName;
	}

	public long getWearerNo() {
		return wearerNo;
	}

	public void setWearerNo(final long wearerNo) {
		this.wearerNo = wearerNo;
	}

	public OutOfCirculationHistoryPerCustomer(final long id) {
		// Only the id reaches the superclass; every other field starts unset.
		super(id);
	}

	/** The code of the reason code, as shown in the screen. */
	public void setReasonCode(final String reasonCode) {
		// Has no getter of its own: the value is read back through getReasonCodeText.
		this.reasonCodeText = reasonCode;
	}
}
