/*
 * Records one line of a payment session: the session it belongs to, the receivable transaction it
 * settles and the amount paid on it. Several lines can point at the same session, so one session
 * covers many items.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * An open item that a web portal payment session pays.
 */
public class WebPortalPaymentSessLine extends PersistentObject {

	private WebPortalPaymentSession webPortalPaymentSession;
	private ARTransaction arTransation;
	private double amount;

	public WebPortalPaymentSessLine() {
	}

	public WebPortalPaymentSessLine(long id) {
		super(id);
	}

	public WebPortalPaymentSession getWebPortalPaymentSession() {
		return webPortalPaymentSession;
	}

	public void setWebPortalPaymentSession(WebPortalPaymentSession webPortalPaymentSession) {
		this.webPortalPaymentSession = webPortalPaymentSession;
	}

	public ARTransaction getArTransation() {
		return arTransation;
	}

	public void setArTransation(ARTransaction arTransation) {
		this.arTransation = arTransation;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}
