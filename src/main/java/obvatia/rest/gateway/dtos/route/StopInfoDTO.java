/*
 * One stop of a route: its number, type and status, the customer and delivery point, arrival and
 * departure times, and route list instructions.
 */
package obvatia.rest.gateway.dtos.route;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: stop info. */
@Getter
@Setter
public class StopInfoDTO {
	private int stopNumber;
	private int stopType;
	private int status;
	private long customerNumber;
	private String deliveryPointCode;
	private String arrivalTime;
	private String departureTime;
	private String routeListInstructions;
}
