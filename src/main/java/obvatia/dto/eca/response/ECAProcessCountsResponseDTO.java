/*
 * The answer to processing counts carries only an error code and a note to print.
 */
package obvatia.dto.eca.response;

import obvatia.dto.eca.ECAPrintNoteDTO;
import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ECA process counts response. */
@Getter
@Setter
public class ECAProcessCountsResponseDTO {
	private String errorCode;
	private ECAPrintNoteDTO printNote;
}
