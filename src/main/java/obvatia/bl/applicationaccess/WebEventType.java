/*
 * Since the column holds the name, renaming a constant stops Enum.valueOf from matching stored
 * rows.
 */
package obvatia.bl.applicationaccess;

/** The kinds of web portal events (WEBPORTALEVENT.EVENTTYPE holds the name). */
public enum WebEventType {
	SITAG_MOBILE_LOGIN,
	SITAG_MOBILE_IDCODE_SCAN
}
