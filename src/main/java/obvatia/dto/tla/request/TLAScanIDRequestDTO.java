/*
 * Carries the device info, the route control ID and the ID code to scan for that route.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA scan ID request. */
@Getter
@Setter
public class TLAScanIDRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
	private String idCode;
}
