/*
 * A route stop count for one delivery point, with active and inactive java.sql.Date values and a
 * route stop ID.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: route stop count. */
@Getter
@Setter
public class RouteStopCountDTO {
	private long deliveryPointID;
	private long countRouteStop;
	private Date activeDate;
	private Date inactiveDate;
	private long routeStopID;
}
