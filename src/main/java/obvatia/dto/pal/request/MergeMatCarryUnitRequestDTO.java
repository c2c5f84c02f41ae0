/*
 * Names the source and target mat carry units of a merge by their IDs.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: merge mat carry unit request. */
@Getter
@Setter
public class MergeMatCarryUnitRequestDTO {
	private long sourceMatCarryUnitID;
	private long targetMatCarryUnitID;
}
