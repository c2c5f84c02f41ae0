/*
 * Carries only the scanned position code as a plain string.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: scan position request. */
@Getter
@Setter
public class ScanPositionRequestDTO {
	private String scannedCode;
}
