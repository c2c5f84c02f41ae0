/*
 * Adds the route control ID of the identified route to the inherited error code field.
 */
package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA identify route response. */
@Getter
@Setter
public class TLAIdentifyRouteResponseDTO extends RestBasicResponseDTO {
	private long routeControlID;
}
