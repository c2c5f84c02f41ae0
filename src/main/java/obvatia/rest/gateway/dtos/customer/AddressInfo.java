/*
 * A postal address: street, house number, second street line, zip code, city, state, county, and
 * coordinates held as text.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: address info. */
@Getter
@Setter
public class AddressInfo {
	private String street;
	private long houseNr;
	private String street2;
	private String zipcode;
	private String city;
	private String state;
	private String county;
	private String latitude;
	private String longitude;
}
