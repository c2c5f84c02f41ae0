/*
 * Carries the route control ID and the scanned mat's primary ID for a customer logo mat scan, with
 * the device info.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA scan customer logo mat request. */
@Getter
@Setter
public class BPAScanCustomerLogoMatRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
	private String primaryID;
}
