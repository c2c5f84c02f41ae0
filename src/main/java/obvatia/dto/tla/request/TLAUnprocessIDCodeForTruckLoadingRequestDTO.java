/*
 * Carries the device info, the route control ID and the ID code to unprocess for truck loading on
 * that route.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA unprocess ID code for truck loading request. */
@Getter
@Setter
public class TLAUnprocessIDCodeForTruckLoadingRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
	private String idCode;
}
