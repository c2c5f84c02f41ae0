/*
 * Adds no fields of its own, so the answer carries only what GatewayResponseDTO holds.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: confirm purchase order response. */
@Getter
@Setter
public class ConfirmPurchaseOrderResponseDTO extends GatewayResponseDTO {
	private static final long serialVersionUID = 1L;

}
