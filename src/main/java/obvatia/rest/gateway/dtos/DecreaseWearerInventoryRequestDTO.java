/*
 * Lowers a wearer inventory's maximum. wearerNumber, sequenceNumber and dateInactive are
 * primitives, so omitted values arrive as 0, while maxInventory and changesPerWeek stay null.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: decrease wearer inventory request. */
@Getter
@Setter
public class DecreaseWearerInventoryRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private Integer maxInventory;
	private long dateInactive;
	private long wearerNumber;
	private long sequenceNumber;
	private String productCode;
	private String sizeCode;
	private Integer changesPerWeek;
}
