/*
 * Reply to a login call: error code, system user, full user name and business unit code, with
 * accessors from Lombok.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: PAL login response. */
@Getter
@Setter
public class PALLoginResponseDTO {
	private String errorCode;
	private String systemUser;
	private String fullUserName;
	private String businessUnitCode;
}
