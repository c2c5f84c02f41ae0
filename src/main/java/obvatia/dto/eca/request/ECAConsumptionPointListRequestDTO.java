/*
 * Asks for the consumption points of one department on a delivery date, along with the device info
 * that each ECA request carries.
 */
package obvatia.dto.eca.request;


import obvatia.dto.eca.MobileDeviceInfoDTO;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: ECA consumption point list request. */
@Getter
@Setter
public class ECAConsumptionPointListRequestDTO {
	private MobileDeviceInfoDTO mobileDeviceInfoDTO;
	private long deliveryDate;
	private long departmentID;
}
