/*
 * Asks for an inventory increase on one wearer line. maxInventory and changesPerWeek are nullable
 * Integers, while the wearer and sequence numbers are primitives that default to 0.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: increase wearer inventory request. */
@Getter
@Setter
public class IncreaseWearerInventoryRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private Integer maxInventory;
	private long wearerNumber;
	private long sequenceNumber;
	private String productCode;
	private String sizeCode;
	private Integer changesPerWeek;
}
