/*
 * Ties a web session id string to the customer and web user of that session; all three start null
 * and are stored as given, and nothing here checks that the web user belongs to the customer.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;

/**
 * A session of a web portal user.
 */
public class WebUserSession extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String webSessionID;
	private Customer customer;
	private WEBUser webUser;

	public WebUserSession() {
	}

	public WebUserSession(long id) {
		super(id);
	}

	public String getWebSessionID() {
		return webSessionID;
	}

	public void setWebSessionID(String webSessionID) {
		this.webSessionID = webSessionID;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}
}
