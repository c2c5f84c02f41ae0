/*
 * Carries a customer's payment details as a plain mutable bean: each field has one getter and one
 * setter, and nothing is checked, derived or copied. Unset text fields stay null and numbers stay
 * 0, so a customer number of 0 cannot be told from an unset one.
 */
package obvatia.ws.cardconnect.clientrestws.dto;

/**
 * The payment details of a customer for CardConnect: account (card or bank), its type (12 ACH), expiry, address.
 */
public class CustomerCardConnectInfo {

	private long customerNumber;
	private String customerName;
	/**
	 * A bare int code; no constant or range is enforced here, so any int is accepted.
	 */
	private int customerPaymentType;
	private String account;
	/**
	 * Kept beside the account for bank payments; nothing here requires it to be set for any type.
	 */
	private String routingNumber;
	/**
	 * Text in whatever form the caller supplies; no date format is checked.
	 */
	private String cardExpiry;
	/**
	 * Free text; no currency code list is checked.
	 */
	private String currency;
	private String address;
	private String city;
	private String region;
	private String zipCode;
	private String postal;

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public int getCustomerPaymentType() {
		return customerPaymentType;
	}

	public void setCustomerPaymentType(int customerPaymentType) {
		this.customerPaymentType = customerPaymentType;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public void setRoutingNumber(String routingNumber) {
		this.routingNumber = routingNumber;
	}

	public String getCardExpiry() {
		return cardExpiry;
	}

	public void setCardExpiry(String cardExpiry) {
		this.cardExpiry = cardExpiry;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getPostal() {
		return postal;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}
}
