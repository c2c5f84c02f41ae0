/*
 * Names the mat carry unit and the sort position to link, both by ID.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: link carry unit and position request. */
@Getter
@Setter
public class LinkCarryUnitAndPositionRequestDTO {
	private long matCarryUnitID;
	private long matSortPositionID;
}
