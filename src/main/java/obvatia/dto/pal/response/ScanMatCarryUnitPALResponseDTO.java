/*
 * Reply to scanning a carry unit: error code, unit ID, carry unit and position codes, a ready flag
 * and the mats as strings.
 */
package obvatia.dto.pal.response;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: scan mat carry unit PAL response. */
@Getter
@Setter
public class ScanMatCarryUnitPALResponseDTO {
	private String errorCode;
	private long matCarryUnitID;
	private String carryUnitCode;
	private String positionCode;
	private boolean readyForShipment;
	/**
	 * Null until a caller sets it, because no list is created here.
	 */
	private List<String> mats;
}
