/*
 * Answer of the wearer inventory increase; it returns only the error code inherited from
 * GatewayResponseDTO.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: increase wearer inventory response. */
@Getter
@Setter
public class IncreaseWearerInventoryResponseDTO extends GatewayResponseDTO {
	private static final long serialVersionUID = 1L;

}
