/*
 * Holds a menu group's code, order number and its dialogs.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObjectDesc;

/** A group of the web portal's menu, with its dialogs. */
public class WebMenuGroup extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private int sequence;
	/**
	 * Starts empty, not null. The getter returns the live list, and adding a dialog here does not
	 * set that dialog's webMenuGroup, so the caller must set both sides.
	 */
	private List<WebMenuDialog> allMenuDialogs = new ArrayList<>();

	public WebMenuGroup() {
	}

	public WebMenuGroup(long id) {
		super(id);
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public int getSequence() { return sequence; }
	public void setSequence(int sequence) { this.sequence = sequence; }
	public List<WebMenuDialog> getAllMenuDialogs() { return allMenuDialogs; }
	public void setAllMenuDialogs(List<WebMenuDialog> allMenuDialogs) { this.allMenuDialogs = allMenuDialogs; }
}
