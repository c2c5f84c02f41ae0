/*
 * Sends a list of billing comments for one customer, identified by a primitive customer number.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: customer billing comment request. */
@Getter
@Setter
public class CustomerBillingCommentRequestDTO {
	private long customerNumber;
	private List<BillingCommentTypeDTO> billingComments;
}
