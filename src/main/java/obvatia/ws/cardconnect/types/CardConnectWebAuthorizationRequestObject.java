/*
 * Extends the authorization request with a card verification value and an order id; Jackson still
 * picks up these private fields through the same any-visibility field rule. The inherited
 * protected fields are read directly, letting getMerchantId and toString reach values the base
 * class offers no getter for.
 */
package obvatia.ws.cardconnect.types;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * CardConnect Rest API 
 * 
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
public class CardConnectWebAuthorizationRequestObject extends CardConnectAuthorizationRequestObject {
	
	private String cvv2;
	private String orderId;

	public String getCvv2() {
		return cvv2;
	}

	public void setCvv2(String cvv2) {
		this.cvv2 = cvv2;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	/**
	 * Returns the value stored by the inherited setMerchantId.
	 */
	public String getMerchantId() {
		return super.merchid;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Rebuilds the base class's text by hand instead of calling super.toString(), so a field
		// added to the base must be added here too; the label keeps the base class's name.
		return "CardConnectAuthorizationRequestObject [account=" + super.account + ", merchid=" + super.merchid + ", currency="
				+ super.currency + ", expiry=" + super.expiry + ", amount=" + super.amount + ", capture=" + super.capture + ", tokenize="
				+ super.tokenize + ", ecomind=" + super.ecomind + ", bankaba=" + super.bankaba + ", accttype=" + super.accttype + ", name="
				+ super.name + ", address=" + super.address + ", city=" + super.city + ", region=" + super.region + ", postal=" + super.postal
				+ ", cof=" + super.cof + ", cofscheduled=" + super.cofscheduled + ", userfields=" + super.userfields + ", cvv2=" + cvv2 + ", orderId=" + orderId +
		"]";
	}	
}
