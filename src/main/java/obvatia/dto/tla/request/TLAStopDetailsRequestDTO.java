/*
 * Carries the device info, the route control ID and the customer ID whose stop details are
 * requested.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA stop details request. */
@Getter
@Setter
public class TLAStopDetailsRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
	private long customerID;
}
