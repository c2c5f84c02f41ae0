/*
 * Sends a scanned mat code together with the mat carry unit ID it is scanned for.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: scan mat for carry unit request. */
@Getter
@Setter
public class ScanMatForCarryUnitRequestDTO {
	private long matCarryUnitID;
	private String matCode;
}
