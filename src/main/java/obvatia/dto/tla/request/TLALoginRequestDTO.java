/*
 * Carries only the mobile device info, the single field sent with a TLA login.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA login request. */
@Getter
@Setter
public class TLALoginRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
}
