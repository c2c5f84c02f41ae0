/*
 * One route control by code: driving date, plant, route, truck, driver, start and return times,
 * loading dock, and packing and settlement status.
 */
package obvatia.rest.gateway.dtos.route;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: route control info. */
@Getter
@Setter
public class RouteControlInfoDTO {
	private String code;
	private String drivingDate;
	private String plantCode;
	private int routeNumber;
	private String routeDescription;
	private String truckCode;
	private Long driverNumber;
	private String startTime;
	private String returnDate;
	private String loadingDock;
	private int packingStatus;
	private int settlementStatus;
}
