/*
 * Holds one portal card payment: the paying customer, when it started, a reference string, and an
 * int code plus an amount for open credits. Lines of type WebPortalPaymentSessLine point back to a
 * session, so the session keeps no list of them itself.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * A card payment started on the web portal; its ID is the gateway's transaction lookup key.
 */
public class WebPortalPaymentSession extends PersistentObject {

	private Customer customer;
	private Timestamp startTimestamp;
	private String reference;
	/**
	 * An int code whose values are not checked here; it is 0 on a new session.
	 */
	private int processOpenCredits;
	private double openCreditAmount;

	public WebPortalPaymentSession() {
	}

	public WebPortalPaymentSession(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public int getProcessOpenCredits() {
		return processOpenCredits;
	}

	public void setProcessOpenCredits(int processOpenCredits) {
		this.processOpenCredits = processOpenCredits;
	}

	public double getOpenCreditAmount() {
		return openCreditAmount;
	}

	public void setOpenCreditAmount(double openCreditAmount) {
		this.openCreditAmount = openCreditAmount;
	}

}
