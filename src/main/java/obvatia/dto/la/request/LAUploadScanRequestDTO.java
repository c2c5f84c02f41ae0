/*
 * Sends the mobile device info and the scan transactions as two plain strings.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA upload scan request. */
@Getter
@Setter
public class LAUploadScanRequestDTO {
	private String mobileDeviceInfo;
	private String scanTransactions;
}
