/*
 * Holds app version, web user and customer IDs, plus a flag to include stock rotation data, false
 * unless set.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA customer UI data request. */
@Getter
@Setter
public class LACustomerUIDataRequestDTO {
	private String appVersion;
	private long webUserID;
	private long customerID;
	private boolean downloadStockRotation;
}
