/*
 * The fields are filled through Lombok setters. The route number is a primitive int and the date
 * and log ID are primitive longs, so unset values read 0.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/**
 * A call of the automated route document generator: the route (plant code, route number and
 * driving date as yyyyMMdd) and the ID of the web service log row that the logging aspect wrote for it.
 */
@Getter
@Setter
public class RouteDocumentGeneratorRequestDTO {

	private String plantCode;
	private int routeNumber;
	private long drivingDate;
	private long webServiceLogID;
}
