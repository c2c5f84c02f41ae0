/*
 * Adds a list of TruckLoadManagerPNContainer entries for the requested stop to the inherited error
 * code field.
 */
package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerPNContainer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA stop details response. */
@Getter
@Setter
public class TLAStopDetailsResponseDTO extends RestBasicResponseDTO {
	private List<TruckLoadManagerPNContainer> containers;
}
