/*
 * Carries only the web user ID; unlike the other GA requests, it has no app version.
 */
package obvatia.dto.ga.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: GA customer data request. */
@Getter
@Setter
public class GACustomerDataRequestDTO {
	private long webUserID;
}
