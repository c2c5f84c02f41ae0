/*
 * Reply after removing a mat: error code, carry unit ID and the mat count, all of which default to
 * zero or null until set.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: remove mat from carry unit response. */
@Getter
@Setter
public class RemoveMatFromCarryUnitResponseDTO {
	private String errorCode;
	private long matCarryUnitID;
	private int numberOfMats;
}
