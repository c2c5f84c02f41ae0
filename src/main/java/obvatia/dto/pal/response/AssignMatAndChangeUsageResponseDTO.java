/*
 * Returns an error code with a number of mats; the count reads as 0 when unset.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: assign mat and change usage response. */
@Getter
@Setter
public class AssignMatAndChangeUsageResponseDTO {
	private String errorCode;
	private int numberOfMats;
}
