/*
 * Carries the device info, the route control ID and the truck's ID code, which identifies the
 * truck for that route.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA truck identification request. */
@Getter
@Setter
public class TLATruckIdentificationRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
	private String truckIDCode;
}
