package obvatia.ws.cardconnect.types;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * CardConnect Rest API 
 * 
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
public class CardConnectAuthorizationRequestObject {	
	
	/**
	 * Field names match the JSON keys, because Jackson reads the fields directly through
	 * JsonAutoDetect. Renaming a field changes the serialized key even where the setter keeps its
	 * name.
	 */
	protected String account;
	protected String merchid;
	protected String currency;
	protected String expiry;
	protected String amount;
	protected String capture;
	protected String tokenize;
	protected String ecomind;
	protected String bankaba;
	protected String accttype;
	protected String name;
	protected String address;
	protected String city;
	protected String region;
	protected String postal;
	protected String cof;
	protected String cofscheduled;
	/**
	 * Serialized as a nested JSON object built by UserFieldsNode.
	 */
	protected UserFieldsNode userfields;
		
	public void setAccountNumber(String accountNumber){
		account = accountNumber;
	}
	
	public void setExpiryDate(String expiryDate){
		expiry = expiryDate;
	}
	
	public void setCapture(String isCapture){
		capture = isCapture;
	}
	
	public void setTokenize(String isTokenize){
		tokenize = isTokenize;
	}
	
	public void setCurrency(String currency){
		this.currency = currency;
	}
	
	public void setMerchantId(String merchantId){
		merchid = merchantId;
	}
	
	public void setAmount(String amount){
		this.amount = amount;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints every field, including account, expiry and bank routing values, so the result
		// must not be logged as is.
		return "CardConnectAuthorizationRequestObject [account=" + account + ", merchid=" + merchid + ", currency="
				+ currency + ", expiry=" + expiry + ", amount=" + amount + ", capture=" + capture + ", tokenize="
				+ tokenize + ", ecomind=" + ecomind + ", bankaba=" + bankaba + ", accttype=" + accttype + ", name="
				+ name + ", address=" + address + ", city=" + city + ", region=" + region + ", postal=" + postal
				+ ", cof=" + cof + ", cofscheduled=" + cofscheduled + ", userfields=" + userfields  + "]";
	}

	/**
	 * @param ecomind the ecomind to set
	 */
	public void setEcomind(String ecomind) {
		this.ecomind = ecomind;
	}

	/**
	 * @param bankaba the bankaba to set
	 */
	public void setBankaba(String bankaba) {
		this.bankaba = bankaba;
	}

	/**
	 * @param accttype the accttype to set
	 */
	public void setAccttype(String accttype) {
		this.accttype = accttype;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @param region the region to set
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * @param postal the postal to set
	 */
	public void setPostal(String postal) {
		this.postal = postal;
	}

	/**
	 * @param cof the cof to set
	 */
	public void setCof(String cof) {
		this.cof = cof;
	}

	/**
	 * @param cofScheduled the cofscheduled to set
	 */
	public void setCofScheduled(String cofScheduled) {
		this.cofscheduled = cofScheduled;
	}

	/**
	 * @param userfields the userfields to set
	 */
	public void setUserfields(UserFieldsNode userfields) {
		this.userfields = userfields;
	}
}
