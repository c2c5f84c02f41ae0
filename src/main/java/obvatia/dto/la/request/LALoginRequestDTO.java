/*
 * Carries the login name, password, app version and device ID that one login call sends.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA login request. */
@Getter
@Setter
public class LALoginRequestDTO {
	private String appVersion;
	private String webUserLoginName;
	private String webUserPassword;
	private long deviceID;
}
