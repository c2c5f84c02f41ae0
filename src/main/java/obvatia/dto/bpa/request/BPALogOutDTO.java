/*
 * Unlike the other requests here, it extends RestBasicResponseDTO, so besides the device info it
 * inherits that class's members.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: BPA log out. */
@Getter
@Setter
public class BPALogOutDTO extends RestBasicResponseDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
}
