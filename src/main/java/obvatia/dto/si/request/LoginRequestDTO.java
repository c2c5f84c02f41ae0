/*
 * Carries the app version, login name, password and numeric device ID that are sent to log in a
 * web user.
 */
package obvatia.dto.si.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: login request. */
@Getter
@Setter
public class LoginRequestDTO {
	private String appVersion;
	private String webUserLoginName;
	private String webUserPassword;
	private long deviceID;
}
