/*
 * Carries just the device info and one primary ID; Lombok adds the getters and setters.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA scan mat request. */
@Getter
@Setter
public class BPAScanMatRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private String primaryID;
}
