/*
 * Has the same two fields as the different-carry-unit request: a carry unit ID and a mat code.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: assign mat and change usage request. */
@Getter
@Setter
public class AssignMatAndChangeUsageRequestDTO {
	private long matCarryUnitID;
	private String matCode;
}
