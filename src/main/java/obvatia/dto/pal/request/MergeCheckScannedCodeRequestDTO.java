/*
 * Carries the mat carry unit ID and the raw code scanned for the merge check.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: merge check scanned code request. */
@Getter
@Setter
public class MergeCheckScannedCodeRequestDTO {
	private long matCarryUnitID;
	private String scannedCode;
}
