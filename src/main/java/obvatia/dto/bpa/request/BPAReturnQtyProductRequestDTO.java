/*
 * Names one product size at a stock room location by three IDs, plus the quantity to return. The
 * int quantity defaults to 0, and nothing here bounds it.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA return qty product request. */
@Getter
@Setter
public class BPAReturnQtyProductRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long stockRoomLocationID;
	private long productID;
	private long sizeDefinitionID;
	private int quantity;
}
