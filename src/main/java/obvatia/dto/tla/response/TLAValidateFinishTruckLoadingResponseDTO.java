/*
 * Adds counts of not-loaded notes, not-loaded containers and partially loaded notes to the
 * inherited error code; all three start at 0.
 */
package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA validate finish truck loading response. */
@Getter
@Setter
public class TLAValidateFinishTruckLoadingResponseDTO extends RestBasicResponseDTO {
	private int numberOfNotLoadedNotes;
	private int numberOfNotLoadedContainers;
	private int numberOfPartiallyLoadedNotes;
}
