/*
 * Adds a list of packing note IDs, held as Long objects, to the inherited error code field.
 */
package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA scan ID response. */
@Getter
@Setter
public class TLAScanIDResponseDTO extends RestBasicResponseDTO {
	private List<Long> packingNoteIDs;
}
