/*
 * Asks for a wearer by number, with an activeOnly flag, on top of the shared gateway request
 * fields.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: wearer info request. */
@Getter
@Setter
public class WearerInfoRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private Long wearerNumber;
	private boolean activeOnly;
}
