package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer addresses. */
@Getter
@Setter
public class CustomerAddressesDTO {
	private long customerNumber;
	private String mailAddress;
	private String visitAddress;
	private String invoiceAddress;
}
