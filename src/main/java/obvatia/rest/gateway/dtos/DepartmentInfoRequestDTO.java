/*
 * Requests department info and carries the customer as a full Customer object in verifiedCustomer,
 * beside the customerNumber inherited from GatewayRequestDTO.
 */
package obvatia.rest.gateway.dtos;

import obvatia.bl.customer.Customer;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: department info request. */
@Getter
@Setter
public class DepartmentInfoRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private Customer verifiedCustomer;
}
