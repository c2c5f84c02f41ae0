/*
 * The login carries the device info plus a workstation code; this request has no password field.
 */
package obvatia.dto.eca.request;

import obvatia.dto.eca.MobileDeviceInfoDTO;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: ECA login request. */
@Getter
@Setter
public class ECALoginRequestDTO {
	private MobileDeviceInfoDTO mobileDeviceInfoDTO;
	private String workstationCode;
}
