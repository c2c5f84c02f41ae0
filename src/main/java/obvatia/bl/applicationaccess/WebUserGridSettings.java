/*
 * Stores one web user's grid settings for one page as a single string value; the class stores the
 * three fields as given and does not interpret or check the value.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

/**
 * A web portal user's settings of a grid on a page.
 */
public class WebUserGridSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private WEBUser webUser;
	private String page;
	private String value;

	public WebUserGridSettings() {
	}

	public WebUserGridSettings(long id) {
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
