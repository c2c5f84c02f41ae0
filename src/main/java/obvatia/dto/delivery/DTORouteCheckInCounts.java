/*
 * Holds a contact list and two long counts through plain accessors.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.util.List;

/** The counts shown on the tabs of the route check-in screen. */
public class DTORouteCheckInCounts implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A raw List, so its element type is unchecked. noOfContacts is stored separately and is not
	 * derived from contacts.size().
	 */
	private List contacts;
	private long noOfContacts;
	private long noOfAccountsReceivables;

	public List getContacts() {
		return contacts;
	}

	public void setContacts(List contacts) {
		this.contacts = contacts;
	}

	public long getNoOfContacts() {
		return noOfContacts;
	}

	public void setNoOfContacts(long noOfContacts) {
		this.noOfContacts = noOfContacts;
	}

	public long getNoOfAccountsReceivables() {
		return noOfAccountsReceivables;
	}

	public void setNoOfAccountsReceivables(long noOfAccountsReceivables) {
		this.noOfAccountsReceivables = noOfAccountsReceivables;
	}
}
