/*
 * Response body with an error code and two IDs, which stay 0 until set.
 */
package obvatia.dto.ra;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: load MCU as extra unit response. */
@Getter
@Setter
public class LoadMCUAsExtraUnitResponse {
	private String errorCode;
	private long matCarryUnitID;
	private long containerID;
}
