/*
 * Carries only the device info; Lombok supplies its getter and setter, and there is no other
 * input.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA system user request. */
@Getter
@Setter
public class BPASystemUserRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
}
