/*
 * Opening hours of one day, with start and end as text, built through the all-arguments
 * constructor in the order day, startTime, endTime.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: business hours info. */
@Getter
@Setter
@AllArgsConstructor
public class BusinessHoursInfo {
	private int day;
	private String startTime;
	private String endTime;
}
