/*
 * Returns the packing note line ID the scan was processed onto; it reads 0 when never set.
 */
package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA process scan mat for pack 2 response. */
@Getter
@Setter
public class BPAProcessScanMatForPack2ResponseDTO extends RestBasicResponseDTO {
	private long packingNoteLineID;
}
