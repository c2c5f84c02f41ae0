/*
 * Holds one web menu dialog's code, order number, owning group and auto-add setting, with one-line
 * accessors that store values as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/** A dialog of the web portal's menu, in a menu group. actionAutoAddToWebUsers: 0/1 nothing, 2 and more: the dialog is added to the web users automatically. */
public class WebMenuDialog extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private int sequence;
	/**
	 * Back reference only; setting it does not add this dialog to the group's allMenuDialogs list.
	 */
	private WebMenuGroup webMenuGroup;
	/**
	 * Starts at 0, which under the rule above adds nothing; a value of 3, for example, means the
	 * dialog is added automatically.
	 */
	private int actionAutoAddToWebUsers;

	public WebMenuDialog() {
	}

	public WebMenuDialog(long id) {
		super(id);
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public int getSequence() { return sequence; }
	public void setSequence(int sequence) { this.sequence = sequence; }
	public WebMenuGroup getWebMenuGroup() { return webMenuGroup; }
	public void setWebMenuGroup(WebMenuGroup webMenuGroup) { this.webMenuGroup = webMenuGroup; }
	public int getActionAutoAddToWebUsers() { return actionAutoAddToWebUsers; }
	public void setActionAutoAddToWebUsers(int actionAutoAddToWebUsers) { this.actionAutoAddToWebUsers = actionAutoAddToWebUsers; }
}
