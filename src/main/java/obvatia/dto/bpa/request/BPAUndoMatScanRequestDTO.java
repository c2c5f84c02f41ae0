/*
 * Names the packing note line and the primary ID of the scan to undo, with the device info.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA undo mat scan request. */
@Getter
@Setter
public class BPAUndoMatScanRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long packingNoteLineID;
	private String primaryID;
}
