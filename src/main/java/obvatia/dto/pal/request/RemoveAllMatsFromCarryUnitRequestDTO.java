/*
 * Carries only the ID of the mat carry unit from which all mats are to be removed.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: remove all mats from carry unit request. */
@Getter
@Setter
public class RemoveAllMatsFromCarryUnitRequestDTO {
	private long matCarryUnitID;
}
