/*
 * Sends only the device info and a delivery date as a long; there is no customer filter.
 */
package obvatia.dto.eca.request;


import obvatia.dto.eca.MobileDeviceInfoDTO;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: ECA customer list request. */
@Getter
@Setter
public class ECACustomerListRequestDTO {
	private MobileDeviceInfoDTO mobileDeviceInfoDTO;
	private long deliveryDate;
}
