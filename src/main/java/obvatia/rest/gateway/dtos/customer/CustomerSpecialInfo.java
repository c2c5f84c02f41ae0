/*
 * Special customer codes: the price concern code and the invoice coupling code.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer special info. */
@Getter
@Setter
public class CustomerSpecialInfo {
	private String priceConcernCode;
	private String invoiceCouplingCode;
}
