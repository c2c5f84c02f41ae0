/*
 * Answer of the route stop time call; it returns only the inherited error code.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: route stop time response. */
@Getter
@Setter
public class RouteStopTimeResponseDTO extends GatewayResponseDTO {
	private static final long serialVersionUID = 1L;

}
