/*
 * Carries only the mat carry unit ID, which defaults to 0.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: scan mat carry unit PAL request. */
@Getter
@Setter
public class ScanMatCarryUnitPALRequestDTO {
	private long matCarryUnitID;
}
