/*
 * Carries only the ID of the mat carry unit to mark.
 */
package obvatia.dto.pal.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: mark ready for shipment request. */
@Getter
@Setter
public class MarkReadyForShipmentRequestDTO {
	private long matCarryUnitID;
}
