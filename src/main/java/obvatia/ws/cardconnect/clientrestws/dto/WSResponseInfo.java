/*
 * Holds one gateway answer as a plain mutable bean, filled field by field through its setters with
 * no checks or derived values.
 */
package obvatia.ws.cardconnect.clientrestws.dto;

/**
 * The outcome of a CardConnect call: response status (2 done, 3 failed), approval (1 approved, 2 retry, 0 declined), reference, codes, amount.
 */
public class WSResponseInfo {

	/**
	 * Unset, it is 0, which is neither the done code nor the failed code.
	 */
	private int responseStatus;
	/**
	 * Unset, it is 0, which the class comment counts as declined, so a response that never set it
	 * reads as a decline.
	 */
	private int approvalStatus;
	private String retref;
	private String authorisationCode;
	private String responseMessage;
	/**
	 * The raw code is kept apart from the approval status, which is set on its own through its
	 * setter.
	 */
	private String respCode;
	private double amount;
	private String account;
	/**
	 * 0 until set.
	 */
	private long merchantId;

	public int getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(int responseStatus) {
		this.responseStatus = responseStatus;
	}

	public int getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(int approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public String getRetref() {
		return retref;
	}

	public void setRetref(String retref) {
		this.retref = retref;
	}

	public String getAuthorisationCode() {
		return authorisationCode;
	}

	public void setAuthorisationCode(String authorisationCode) {
		this.authorisationCode = authorisationCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public long getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(long merchantId) {
		this.merchantId = merchantId;
	}
}
