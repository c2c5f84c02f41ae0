package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: route stop time request. */
@Getter
@Setter
public class RouteStopTimeRequestDTO {
	private String routeStopTime;
}
