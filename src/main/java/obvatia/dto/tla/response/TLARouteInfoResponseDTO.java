/*
 * Adds one TruckLoadRouteDetails object to the inherited error code field as the route information
 * answer.
 */
package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;
import obvatia.rest.client.dtos.truckload.TruckLoadRouteDetails;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA route info response. */
@Getter
@Setter
public class TLARouteInfoResponseDTO extends RestBasicResponseDTO {
	private TruckLoadRouteDetails routeDetails;
}
