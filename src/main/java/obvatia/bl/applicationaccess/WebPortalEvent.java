/*
 * Stores one portal event's user id, login name, type, description and time, with one-line
 * accessors and no checks.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/** An event of a web user in the web portal or its apps (WEBPORTALEVENT row). */
public class WebPortalEvent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long webUserID;
	private String loginName;
	/**
	 * Kept as a plain String, so any text is accepted; a value written from a WebEventType
	 * constant's name() can be turned back with WebEventType.valueOf, which throws
	 * IllegalArgumentException for any other text.
	 */
	private String eventType;
	private String description;
	private Timestamp eventTimestamp;

	public WebPortalEvent() {
	}

	public WebPortalEvent(long id) {
		super(id);
	}

	public long getWebUserID() { return webUserID; }
	public void setWebUserID(long webUserID) { this.webUserID = webUserID; }
	public String getLoginName() { return loginName; }
	public void setLoginName(String loginName) { this.loginName = loginName; }
	public String getEventType() { return eventType; }
	public void setEventType(String eventType) { this.eventType = eventType; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public Timestamp getEventTimestamp() { return eventTimestamp; }
	public void setEventTimestamp(Timestamp eventTimestamp) { this.eventTimestamp = eventTimestamp; }
}
