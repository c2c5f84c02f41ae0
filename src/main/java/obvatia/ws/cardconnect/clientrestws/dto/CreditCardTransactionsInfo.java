/*
 * Plain mutable holder that groups a set of credit card transaction ids and invoice numbers with
 * one amount, an integer origin code and the customer's card data; each getter returns the stored
 * value and each setter replaces it.
 */
package obvatia.ws.cardconnect.clientrestws.dto;

import java.util.List;

public class CreditCardTransactionsInfo {

	private List<Long> creditCardTransactionIds;
	private List<Long> invoiceNumbers;
	private double amount;
	private int origin;
	private CustomerCardConnectInfo customerCardConnectInfo;
		
	/**
	 * @return the origin
	 */
	public int getOrigin() {
		return origin;
	}
	
	/**
	 * @param origin the origin to set
	 */
	public void setOrigin(int origin) {
		this.origin = origin;
	}
	
	public List<Long> getCreditCardTransactionIds() {
		return creditCardTransactionIds;
	}
	
	/**
	 * The setters keep the caller's list reference, so later changes to that list show through
	 * this object; nothing here checks list sizes or pairs ids with invoice numbers.
	 */
	public void setCreditCardTransactionIds(List<Long> creditCardTransactionIds) {
		this.creditCardTransactionIds = creditCardTransactionIds;
	}
	
	public List<Long> getInvoiceNumbers() {
		return invoiceNumbers;
	}
	
	public void setInvoiceNumbers(List<Long> invoiceNumbers) {
		this.invoiceNumbers = invoiceNumbers;
	}
	
	public double getAmount() {
		return amount;
	}
	
	public void setAmount(double amount) {
		this.amount = amount;
	}

	public CustomerCardConnectInfo getCustomerCardConnectInfo() {
		return customerCardConnectInfo;
	}

	public void setCustomerCardConnectInfo(CustomerCardConnectInfo customerCardConnectInfo) {
		this.customerCardConnectInfo = customerCardConnectInfo;
	}		
}
