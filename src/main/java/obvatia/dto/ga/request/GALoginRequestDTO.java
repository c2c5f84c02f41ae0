/*
 * Login name, password and device ID of a web user, all plain fields with Lombok accessors.
 */
package obvatia.dto.ga.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: GA login request. */
@Getter
@Setter
public class GALoginRequestDTO {
	private String appVersion;
	private String webUserLoginName;
	private String webUserPassword;
	private long deviceID;
}
