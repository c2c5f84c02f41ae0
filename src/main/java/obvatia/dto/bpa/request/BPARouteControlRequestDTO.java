/*
 * Carries one delivery date as a LocalDate with no time part, null until set, with the device
 * info; Lombok generates the accessors.
 */
package obvatia.dto.bpa.request;

import java.time.LocalDate;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA route control request. */
@Getter
@Setter
public class BPARouteControlRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private LocalDate deliveryDate;
}
