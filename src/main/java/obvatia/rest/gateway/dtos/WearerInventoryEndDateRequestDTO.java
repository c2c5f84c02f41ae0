/*
 * Asks to change the end dates of one wearer inventory line, given by wearer and sequence number,
 * as a list of changes.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: wearer inventory end date request. */
@Getter
@Setter
public class WearerInventoryEndDateRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private List<EndDateChangeDTO> endDateChange;
	private long wearerNumber;
	private long sequenceNumber;
}
