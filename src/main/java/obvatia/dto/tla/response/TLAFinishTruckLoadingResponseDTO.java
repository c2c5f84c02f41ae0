/*
 * Adds a list of cons note numbers, held as Long objects, to the inherited error code field.
 */
package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA finish truck loading response. */
@Getter
@Setter
public class TLAFinishTruckLoadingResponseDTO extends RestBasicResponseDTO {
	private List<Long> consNoteNumberList;
}
