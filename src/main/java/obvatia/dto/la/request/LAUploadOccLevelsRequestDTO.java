/*
 * Sends the mobile device info and the olTransactions, each packed into a single string.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA upload occ levels request. */
@Getter
@Setter
public class LAUploadOccLevelsRequestDTO {
	private String mobileDeviceInfo;
	private String olTransactions;
}
