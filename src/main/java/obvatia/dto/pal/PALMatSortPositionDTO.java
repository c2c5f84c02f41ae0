/*
 * Describes one sort position with its code and description, plus its carry unit; carry unit
 * fields that are left unset read as 0 and null.
 */
package obvatia.dto.pal;

import lombok.Getter;
import lombok.Setter;

/** A clean mat sort position, with the mat carry unit that stands on it (if any). */
@Getter
@Setter
public class PALMatSortPositionDTO {
	private long matSortPositionID;
	private String code;
	private String description;
	private long matCarryUnitID;
	private String carryUnitCode;
	private boolean readyForShipment;
}
