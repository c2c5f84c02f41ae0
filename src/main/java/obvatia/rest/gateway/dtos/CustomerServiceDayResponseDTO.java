/*
 * One service day: the delivery date as text, with its day number and week.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: customer service day response. */
@Getter
@Setter
public class CustomerServiceDayResponseDTO {
	private String deliveryDate;
	private int dayNumber;
	private int week;
}
