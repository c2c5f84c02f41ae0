/*
 * Lombok bean holding six route control values; drivingDate is a raw long, not a Date, and no
 * conversion happens here.
 */
package obvatia.dto.ra;

import lombok.Getter;
import lombok.Setter;

/** A route control as the route assistant downloads it (the driving date as the app reads dates). */
@Getter
@Setter
public class RouteControlDTO {
	private long routeControlID;
	private String code;
	private long drivingDate;
	private int routeNumber;
	private String truckCode;
	private long driverNumber;
}
