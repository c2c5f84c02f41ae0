/*
 * Adds the packing note line ID and a warning code to the basic response fields; the code is null
 * until set.
 */
package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA scan mats for pack 2 response. */
@Getter
@Setter
public class BPAScanMatsForPack2ResponseDTO extends RestBasicResponseDTO {
	private long packingNoteLineID;
	private String warningCode;
}
