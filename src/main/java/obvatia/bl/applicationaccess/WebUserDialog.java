/*
 * Grants one web user, held by raw id, one web menu dialog, held as an object; the user id is 0
 * and the dialog null until set.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A web portal dialog that a web user may open (WEBUSERDIALOG row). */
public class WebUserDialog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long webUserID;
	private WebMenuDialog webMenuDialog;

	public WebUserDialog() {
	}

	public WebUserDialog(long id) {
		super(id);
	}

	public long getWebUserID() { return webUserID; }
	public void setWebUserID(long webUserID) { this.webUserID = webUserID; }
	public WebMenuDialog getWebMenuDialog() { return webMenuDialog; }
	public void setWebMenuDialog(WebMenuDialog webMenuDialog) { this.webMenuDialog = webMenuDialog; }
}
