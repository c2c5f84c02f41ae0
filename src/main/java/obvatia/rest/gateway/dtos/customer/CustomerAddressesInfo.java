package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer addresses info. */
@Getter
@Setter
public class CustomerAddressesInfo {
	private String mailAddress;
	private String visitAddress;
	private String invoiceAddress;
}
