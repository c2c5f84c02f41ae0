/*
 * Carries only an error code, null until a setter gives one.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: PAL basic response. */
@Getter
@Setter
public class PALBasicResponseDTO {
	private String errorCode;
}
