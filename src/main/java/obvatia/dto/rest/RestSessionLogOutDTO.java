/*
 * Carries the mobile device info of a session log-out call and inherits the error code field from
 * RestBasicResponseDTO.
 */
package obvatia.dto.rest;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: rest session log out. */
@Getter
@Setter
public class RestSessionLogOutDTO extends RestBasicResponseDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
}
