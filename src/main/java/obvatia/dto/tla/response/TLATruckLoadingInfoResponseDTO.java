/*
 * Combines the route details, a list of TruckLoadManagerPNContainer entries, and counts of notes
 * and containers not yet loaded with the inherited error code. The two counts are separate ints,
 * each set on its own, and both start at 0.
 */
package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerPNContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadRouteDetails;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA truck loading info response. */
@Getter
@Setter
public class TLATruckLoadingInfoResponseDTO extends RestBasicResponseDTO {
	private TruckLoadRouteDetails routeDetails;
	private List<TruckLoadManagerPNContainer> containers;
	private int numberOfNotLoadedNotes;
	private int numberOfNotLoadedContainers;
}
