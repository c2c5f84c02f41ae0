/*
 * Names the route control to bulk pack, next to the device info. Lombok supplies the accessors,
 * and routeControlID defaults to 0.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA bulk packing request. */
@Getter
@Setter
public class BPABulkPackingRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
}
