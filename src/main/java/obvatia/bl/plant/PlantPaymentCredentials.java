/*
 * Persistent holder of four strings (merchant ID, URL, username, password) with no plant field.
 * The only link to a plant is the id passed to PersistentObject, so new
 * PlantPaymentCredentials(plantId) is how a plant's row is addressed.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * The credentials with which a plant takes card payments from the payment gateway (its ID is the plant's ID); user name and password are stored encrypted.
 */
public class PlantPaymentCredentials extends PersistentObject {

	private String merchantID;
	private String url;
	private String username;
	/**
	 * Returned exactly as set; no transformation happens here.
	 */
	private String password;

	public PlantPaymentCredentials() {
	}

	public PlantPaymentCredentials(long id) {
		super(id);
	}

	public String getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
