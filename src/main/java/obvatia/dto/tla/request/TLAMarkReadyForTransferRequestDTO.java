/*
 * Carries the device info, the route control ID and a flag to delete not-visited stops when the
 * route is marked ready for transfer.
 */
package obvatia.dto.tla.request;

import obvatia.dto.DTOMobileDeviceInfo;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA mark ready for transfer request. */
@Getter
@Setter
public class TLAMarkReadyForTransferRequestDTO {
	private DTOMobileDeviceInfo mobileDeviceInfo;
	private long routeControlID;
	private boolean deleteNotVisitedStops;
}
