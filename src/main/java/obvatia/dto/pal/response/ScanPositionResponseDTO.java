/*
 * Reply to scanning a sort position: error code, position ID and code, and a carry unit ID and
 * code.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: scan position response. */
@Getter
@Setter
public class ScanPositionResponseDTO {
	private String errorCode;
	private long matSortPositionID;
	private String positionCode;
	private long matCarryUnitID;
	private String carryUnitCode;
}
