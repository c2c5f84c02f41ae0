/*
 * Opening and closing hours as strings, plus travel and service minutes, for one stop located by
 * plant, day number, route, customer, delivery point code and stop number; only customerNumber is
 * a primitive.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: route stop time type. */
@Getter
@Setter
public class RouteStopTimeTypeDTO {
	private String openingHours;
	private String closingHours;
	private Integer travelMinutes;
	private Integer serviceMinutes;
	private String plantCode;
	private Long dayNumber;
	private Integer routeNumber;
	private long customerNumber;
	private String deliveryPointCode;
	private Integer stopNumber;
}
