/*
 * App version, web user and customer: the same three fields as the UI data and locker requests.
 */
package obvatia.dto.ga.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: GA customer products request. */
@Getter
@Setter
public class GACustomerProductsRequestDTO {
	private String appVersion;
	private long webUserID;
	private long customerID;
}
