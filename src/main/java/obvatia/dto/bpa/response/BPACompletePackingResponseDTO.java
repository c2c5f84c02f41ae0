/*
 * Adds one flag to the basic response, shortages, which stays false unless the service sets it.
 */
package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA complete packing response. */
@Getter
@Setter
public class BPACompletePackingResponseDTO extends RestBasicResponseDTO {
	private boolean shortages;
}
