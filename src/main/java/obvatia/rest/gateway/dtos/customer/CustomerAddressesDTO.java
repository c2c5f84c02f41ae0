/*
 * A customer's mail, visit and invoice addresses, keyed by customer number; CustomerAddressesInfo
 * holds the same without the number.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer addresses. */
@Getter
@Setter
public class CustomerAddressesDTO {
	private long customerNumber;
	private AddressInfo mailAddress;
	private AddressInfo visitAddress;
	private AddressInfo invoiceAddress;
}
