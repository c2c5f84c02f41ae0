/*
 * Describes a scanned mat by unique item ID, product code, description and location idCode, added
 * to the basic response fields.
 */
package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA scan mat response. */
@Getter
@Setter
public class BPAScanMatResponseDTO extends RestBasicResponseDTO {
	private long uniqueItemID;
	private String productCode;
	private String productDescription;
	private String locationIDCode;
}
