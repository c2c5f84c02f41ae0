/*
 * Carries an error code and a business unit code; Lombok generates the getters and setters.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: PAL configuration response. */
@Getter
@Setter
public class PALConfigurationResponseDTO {
	private String errorCode;
	private String businessUnitCode;
}
