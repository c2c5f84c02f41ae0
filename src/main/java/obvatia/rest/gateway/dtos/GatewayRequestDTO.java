package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: gateway request. */
@Getter
@Setter
public class GatewayRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

}
