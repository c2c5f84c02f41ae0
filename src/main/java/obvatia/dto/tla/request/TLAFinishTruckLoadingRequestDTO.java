/*
 * Carries the device info and the route control ID that are sent to finish truck loading for that
 * route.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA finish truck loading request. */
@Getter
@Setter
public class TLAFinishTruckLoadingRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
}
