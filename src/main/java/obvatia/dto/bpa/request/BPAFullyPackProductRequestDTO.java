/*
 * Identifies the line to pack fully by its packing note line ID, together with the device info;
 * both get Lombok accessors.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA fully pack product request. */
@Getter
@Setter
public class BPAFullyPackProductRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long packingNoteLineID;
}
