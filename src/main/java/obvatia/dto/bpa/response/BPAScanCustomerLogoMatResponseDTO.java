/*
 * Adds the packing note line ID, a warning code string and a processed flag to the basic response
 * fields.
 */
package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA scan customer logo mat response. */
@Getter
@Setter
public class BPAScanCustomerLogoMatResponseDTO extends RestBasicResponseDTO {
	private long packingNoteLineID;
	private String warningCode;
	private boolean processed;
}
