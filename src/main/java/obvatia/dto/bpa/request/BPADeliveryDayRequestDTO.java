/*
 * Carries only the device info; the call takes no other input, and Lombok supplies the accessors.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA delivery day request. */
@Getter
@Setter
public class BPADeliveryDayRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
}
