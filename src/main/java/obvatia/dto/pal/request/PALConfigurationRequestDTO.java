/*
 * Carries only the business unit code of the configuration request.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: PAL configuration request. */
@Getter
@Setter
public class PALConfigurationRequestDTO {
	private String businessUnitCode;
}
