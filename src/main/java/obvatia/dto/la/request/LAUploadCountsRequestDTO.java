/*
 * Sends count transactions as one string, with device info, the web user string and a
 * confirm-orders flag that defaults to false.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA upload counts request. */
@Getter
@Setter
public class LAUploadCountsRequestDTO {
	private String mobileDeviceInfo;
	private String countTransactions;
	private String webUser;
	private boolean confirmOrders;
}
