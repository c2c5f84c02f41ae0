/*
 * Carries the device info and the route control ID to validate before truck loading is finished.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA validate finish truck loading request. */
@Getter
@Setter
public class TLAValidateFinishTruckLoadingRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
}
