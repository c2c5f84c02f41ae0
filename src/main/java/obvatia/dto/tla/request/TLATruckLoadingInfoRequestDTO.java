/*
 * Carries the device info and the route control ID whose truck loading information is requested.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA truck loading info request. */
@Getter
@Setter
public class TLATruckLoadingInfoRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
}
