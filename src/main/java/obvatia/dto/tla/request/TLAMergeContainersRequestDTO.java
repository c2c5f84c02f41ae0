/*
 * Carries the device info, the route control ID, a source ID code and the target ID code to merge
 * it into.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA merge containers request. */
@Getter
@Setter
public class TLAMergeContainersRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
	private String idCode;
	private String targetIDCode;
}
