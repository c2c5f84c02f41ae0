/*
 * Reports the packed quantity for one packing note line. The int defaults to 0, and nothing here
 * rejects negative values.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA short pack 2 request. */
@Getter
@Setter
public class BPAShortPack2RequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long packingNoteLineID;
	private int packedQuantity;
}
