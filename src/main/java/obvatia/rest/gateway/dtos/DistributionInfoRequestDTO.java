/*
 * Requests distribution info and carries the customer as a full Customer object in
 * verifiedCustomer, beside the inherited customerNumber.
 */
package obvatia.rest.gateway.dtos;

import obvatia.bl.customer.Customer;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: distribution info request. */
@Getter
@Setter
public class DistributionInfoRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private Customer verifiedCustomer;
}
