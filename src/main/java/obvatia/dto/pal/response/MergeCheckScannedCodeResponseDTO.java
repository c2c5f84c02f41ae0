/*
 * Returns an error code plus the ID, code and mat count of the carry unit found for the scanned
 * code.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: merge check scanned code response. */
@Getter
@Setter
public class MergeCheckScannedCodeResponseDTO {
	private String errorCode;
	private long matCarryUnitID;
	private String carryUnitCode;
	private int numberOfMats;
}
