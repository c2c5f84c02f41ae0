/*
 * Sends the mobile device info and the product sequence change transactions as two plain strings.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA upload product seq changes request. */
@Getter
@Setter
public class LAUploadProductSeqChangesRequestDTO {
	private String mobileDeviceInfo;
	private String pscTransactions;
}
