/*
 * Wraps one DTOCustomerBillingInfo that starts null, so check it before reading the billing
 * settings through it.
 */
package obvatia.dto.billing;

import java.io.Serializable;

/** The debtor of an invoice as the invoice lists carry it: its billing settings. */
public class DTODebtor implements Serializable {

	private static final long serialVersionUID = 1L;

	private DTOCustomerBillingInfo dtoCustomerBillingInfo;

	/**
	 * Named with DTO in capitals, so bean tools see the property as DTOCustomerBillingInfo.
	 */
	public DTOCustomerBillingInfo getDTOCustomerBillingInfo() {
		return dtoCustomerBillingInfo;
	}

	public void setDTOCustomerBillingInfo(DTOCustomerBillingInfo dtoCustomerBillingInfo) {
		this.dtoCustomerBillingInfo = dtoCustomerBillingInfo;
	}
}
