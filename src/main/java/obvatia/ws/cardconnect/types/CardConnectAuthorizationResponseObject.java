/*
 * Holds the reply to a card authorization. Jackson fills the protected fields directly, because
 * the annotation lets it see fields of any visibility, while the getters expose them under longer
 * names. There are no setters, so values arrive only through deserialization.
 */
package obvatia.ws.cardconnect.types;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * CardConnect Rest API 
 * 
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
public class CardConnectAuthorizationResponseObject {
	
	/**
	 * Each field name is the JSON key; renaming one stops Jackson from mapping that key, and a key
	 * missing from the reply leaves its field null.
	 */
	protected String resptext;
	protected String respcode;
	protected String respproc;
	protected String authcode;
	protected String retref;
	protected String respstat;
	protected String amount;
	protected String account;
	
	public String getResponseText(){
		return resptext;
	}
	
	public String getAuthorizationCode(){
		return authcode;
	}
	
	public String getRetrievalReferenceNumber(){
		return retref;
	}
	
	public String getResponseStatus(){
		return respstat;
	}

	public String getResponseCode() {
		return respcode;		
	}
	
	public String getRespProc(){
		return respproc;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints every field, including amount and account, whose getters follow below.
		return "CardConnectAuthorizationResponseObject [resptext=" + resptext + ", respcode=" + respcode + ", respproc="
				+ respproc + ", authcode=" + authcode + ", retref=" + retref + ", respstat=" + respstat + ", amount="
				+ amount + ", account=" + account + 
		"]";
	}

	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}

	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}
}
