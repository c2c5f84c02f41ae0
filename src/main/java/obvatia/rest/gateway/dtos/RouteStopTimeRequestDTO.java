/*
 * Sends several route stop times in one call, as a list of RouteStopTimeTypeDTO.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: route stop time request. */
@Getter
@Setter
public class RouteStopTimeRequestDTO {
	private List<RouteStopTimeTypeDTO> routeStopTime;
}
