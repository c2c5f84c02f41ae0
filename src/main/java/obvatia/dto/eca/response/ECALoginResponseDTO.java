/*
 * Login answer: error code, user names, LPS settings, a version string, and system settings as a
 * string-to-string map.
 */
package obvatia.dto.eca.response;

import java.util.Map;

import obvatia.dto.eca.LPSSettingsDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ECA login response. */
@Getter
@Setter
public class ECALoginResponseDTO {
	private String errorCode;
	private String systemUser;
	private String fullUserName;
	private LPSSettingsDTO lpsSettings;
	private String abssoluteVersion;
	private Map<String,String> systemSettings;
}
