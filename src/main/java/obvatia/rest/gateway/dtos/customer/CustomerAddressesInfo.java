/*
 * The three addresses of a customer, without its number, as held inside CustomerInfoDTO.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer addresses info. */
@Getter
@Setter
public class CustomerAddressesInfo {
	private AddressInfo mailAddress;
	private AddressInfo visitAddress;
	private AddressInfo invoiceAddress;
}
