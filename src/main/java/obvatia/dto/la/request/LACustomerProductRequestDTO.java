/*
 * Holds the app version, web user ID and customer ID of the call, with Lombok generating every
 * accessor.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA customer product request. */
@Getter
@Setter
public class LACustomerProductRequestDTO {
	private String appVersion;
	private long webUserID;
	private long customerID;
}
