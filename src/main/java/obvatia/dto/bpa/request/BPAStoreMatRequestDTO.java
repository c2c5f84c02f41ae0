/*
 * Carries the mat's primary ID and the location's idCode as strings, both null until set, plus the
 * device info.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA store mat request. */
@Getter
@Setter
public class BPAStoreMatRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private String primaryID;
	private String locationIDCode;
}
