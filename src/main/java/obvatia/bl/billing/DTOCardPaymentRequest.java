/*
 * Bundles a web portal card payment request as a Serializable bean: who pays (customer ID, web
 * user ID and name), the pay-by type as a free string, the amount and the transactions it settles.
 * Each setter stores its value as given, and nothing here checks that paidAmount matches the
 * transactions.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.List;

/**
 * A card payment that a web portal user asks for: the customer, the open transactions paid and how.
 */
public class DTOCardPaymentRequest implements Serializable {

	private long customerID;
	private long webUserID;
	private String webUserName;
	private String payByType;
	private double paidAmount;
	/**
	 * The list reference is kept as passed, so later changes to the caller's list show through
	 * getArTransactions.
	 */
	private List<ARTransaction> arTransactions;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}

	public String getWebUserName() {
		return webUserName;
	}

	public void setWebUserName(String webUserName) {
		this.webUserName = webUserName;
	}

	public String getPayByType() {
		return payByType;
	}

	public void setPayByType(String payByType) {
		this.payByType = payByType;
	}

	public double getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(double paidAmount) {
		this.paidAmount = paidAmount;
	}

	public List<ARTransaction> getArTransactions() {
		return arTransactions;
	}

	public void setArTransactions(List<ARTransaction> arTransactions) {
		this.arTransactions = arTransactions;
	}

}
