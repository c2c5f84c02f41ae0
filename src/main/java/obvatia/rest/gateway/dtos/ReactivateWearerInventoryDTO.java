/*
 * Reactivates one wearer inventory line, identified by customer, wearer and sequence numbers plus
 * finishing method, product and size codes.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: reactivate wearer inventory. */
@Getter
@Setter
public class ReactivateWearerInventoryDTO {
	private long customerNumber;
	private long wearerNumber;
	private long sequenceNumber;
	private String finishingMethodCode;
	private String productCode;
	private String sizeCode;
}
