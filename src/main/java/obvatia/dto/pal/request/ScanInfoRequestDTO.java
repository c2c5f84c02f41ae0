/*
 * Carries only the scanned code, as a plain string.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: scan info request. */
@Getter
@Setter
public class ScanInfoRequestDTO {
	private String scannedCode;
}
