/*
 * Asks for a customer's departments; unlike the customer and consumption point requests, it sends
 * no delivery date.
 */
package obvatia.dto.eca.request;

import obvatia.dto.eca.MobileDeviceInfoDTO;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: ECA department list request. */
@Getter
@Setter
public class ECADepartmentListRequestDTO {
	private MobileDeviceInfoDTO mobileDeviceInfoDTO;
	private long customerID;
}
