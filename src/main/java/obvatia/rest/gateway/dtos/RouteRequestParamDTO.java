/*
 * Route keys for a route call; the class declares no no-argument constructor, so the constructor
 * below is the only way to create one.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: route request param. */
@Getter
@Setter
public class RouteRequestParamDTO {
	private Date drivingDate;
	private Integer routeNumber;
	private String plantCode;

	/**
	 * Arguments come in the order route, date, plant, and the int route number is boxed into the
	 * Integer field.
	 */
	public RouteRequestParamDTO(int routeNumber, Date drivingDate, String plantCode) {
		this.routeNumber = routeNumber;
		this.drivingDate = drivingDate;
		this.plantCode = plantCode;
	}
}
