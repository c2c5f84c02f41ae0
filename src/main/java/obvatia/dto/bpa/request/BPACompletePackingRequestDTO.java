/*
 * Same shape as the bulk packing request: the device info plus the route control ID whose packing
 * is to be completed.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA complete packing request. */
@Getter
@Setter
public class BPACompletePackingRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
}
