/*
 * Has the same three fields as the process-scan-mat-for-pack-2 request: device info, route control
 * ID and primary ID.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA scan mats for pack 2 request. */
@Getter
@Setter
public class BPAScanMatsForPack2RequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
	private String primaryID;
}
