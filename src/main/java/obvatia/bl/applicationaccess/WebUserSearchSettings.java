/*
 * Stores one search value for one property on one page of one web user, all as strings apart from
 * the user. Values are stored as given, so the same user, page and property can occur in several
 * instances, and nothing here merges them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

/**
 * A web portal user's search value of a property on a page.
 */
public class WebUserSearchSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private WEBUser webUser;
	private String page;
	private String property;
	private String value;

	public WebUserSearchSettings() {
	}

	public WebUserSearchSettings(long id) {
		super(id);
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
