/*
 * Carries only the customer ID of the call; Lombok generates its getter and setter.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA customer delivery data request. */
@Getter
@Setter
public class LACustomerDeliveryDataRequestDTO {
	private long customerID;
}
