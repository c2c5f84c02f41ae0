/*
 * The answer to adding a sales note. Both numbers are primitive longs and read 0 when never set.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: add sales note response. */
@Getter
@Setter
public class AddSalesNoteResponseDTO extends GatewayResponseDTO {
	private static final long serialVersionUID = 1L;

	private long workOrderID;
	private long salesNoteNumber;
}
