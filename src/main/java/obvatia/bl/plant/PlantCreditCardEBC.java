/*
 * Persistent gateway settings for a plant, holding an environment number and a production
 * credential set (securityID, userID, password). It also holds a parallel test set
 * (testSecurityID, testUserID, testPassword) plus testApi, sourceKey, pinCode and clientIP. The
 * class only stores these values and never picks a credential set by environment, so callers read
 * getEnvironment and choose the matching getters themselves.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * The credit card gateway settings of a plant: the web service keys and the production (environment 1) and test credentials, stored encrypted.
 */
public class PlantCreditCardEBC extends PersistentObject {

	/**
	 * Defaults to 0 on a new instance, not the production value 1, until setEnvironment is called.
	 */
	private int environment;
	private String testApi;
	private String sourceKey;
	private String pinCode;
	private String clientIP;
	private String securityID;
	private String userID;
	/**
	 * Getters and setters pass every string through unchanged; no encryption or decryption happens
	 * in this class.
	 */
	private String password;
	private String testSecurityID;
	private String testUserID;
	private String testPassword;

	public PlantCreditCardEBC() {
	}

	public PlantCreditCardEBC(long id) {
		super(id);
	}

	public int getEnvironment() {
		return environment;
	}

	public void setEnvironment(int environment) {
		this.environment = environment;
	}

	public String getTestApi() {
		return testApi;
	}

	public void setTestApi(String testApi) {
		this.testApi = testApi;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getSecurityID() {
		return securityID;
	}

	public void setSecurityID(String securityID) {
		this.securityID = securityID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTestSecurityID() {
		return testSecurityID;
	}

	public void setTestSecurityID(String testSecurityID) {
		this.testSecurityID = testSecurityID;
	}

	public String getTestUserID() {
		return testUserID;
	}

	public void setTestUserID(String testUserID) {
		this.testUserID = testUserID;
	}

	public String getTestPassword() {
		return testPassword;
	}

	public void setTestPassword(String testPassword) {
		this.testPassword = testPassword;
	}
}
