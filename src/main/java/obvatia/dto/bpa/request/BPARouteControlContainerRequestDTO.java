/*
 * Pairs a route control ID with an idCode and the device info; the idCode string stays null until
 * a setter fills it.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA route control container request. */
@Getter
@Setter
public class BPARouteControlContainerRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
	private String idCode;
}
