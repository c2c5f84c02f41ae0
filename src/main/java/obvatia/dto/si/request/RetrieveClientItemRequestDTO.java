/*
 * Carries an ID code together with the web user ID, a version number and a device UID for a client
 * item lookup.
 */
package obvatia.dto.si.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: retrieve client item request. */
@Getter
@Setter
public class RetrieveClientItemRequestDTO {
	private String idCode;
	private long webUserID;
	private long versionNumber;
	private long deviceUID;
}
