/*
 * Carries a mat code and a mat carry unit ID, set through Lombok accessors.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: assign from different carry unit request. */
@Getter
@Setter
public class AssignFromDifferentCarryUnitRequestDTO {
	private long matCarryUnitID;
	private String matCode;
}
