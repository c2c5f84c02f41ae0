/*
 * Carries an idCode and a primary ID as strings with the device info; unlike most requests here,
 * it has no numeric ID.
 */
package obvatia.dto.bpa.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: BPA scan hive location request. */
@Getter
@Setter
public class BPAScanHiveLocationRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private String idCode;
	private String primaryID;
}
