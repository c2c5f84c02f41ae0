/*
 * Reply to a scan info call describing a carry unit: its ID, carry unit and position codes, mat
 * count and two status flags, all changed through Lombok accessors. Unset flags read false.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: scan info response. */
@Getter
@Setter
public class ScanInfoResponseDTO {
	private String errorCode;
	private long matCarryUnitID;
	private String carryUnitCode;
	private String positionCode;
	private int numberOfMats;
	private boolean readyForShipment;
	private boolean loaded;
}
