/*
 * Carries the stock room location ID and the device info. Lombok supplies the accessors, and the
 * ID stays 0 until set.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA return items request. */
@Getter
@Setter
public class BPAReturnItemsRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long stockRoomLocationID;
}
