/*
 * Has the same fields as the short pack 2 request: device info, packing note line ID and packed
 * quantity.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA shortage request. */
@Getter
@Setter
public class BPAShortageRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long packingNoteLineID;
	private int packedQuantity;
}
