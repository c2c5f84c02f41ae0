/*
 * Carries the device info and the ID code sent to identify a route; it has no route control ID
 * field.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA identify route request. */
@Getter
@Setter
public class TLAIdentifyRouteRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private String idCode;
}
