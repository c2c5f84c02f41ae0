/*
 * Reply to scanning a mat for a carry unit: error code, the current carry unit's ID and code, and
 * the mat count.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: scan mat for carry unit response. */
@Getter
@Setter
public class ScanMatForCarryUnitResponseDTO {
	private String errorCode;
	private long currentMatCarryUnitID;
	private String currentCarryUnitCode;
	private int numberOfMats;
}
