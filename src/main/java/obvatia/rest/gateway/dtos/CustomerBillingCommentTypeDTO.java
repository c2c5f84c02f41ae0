/*
 * Holds only a customer number, a primitive long that is 0 when unset.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer billing comment type. */
@Getter
@Setter
public class CustomerBillingCommentTypeDTO {
	private long customerNumber;
}
