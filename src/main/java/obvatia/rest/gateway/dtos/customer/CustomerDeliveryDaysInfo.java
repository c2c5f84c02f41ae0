/*
 * One delivery day of a customer: day, scheme code, merchandise type and frequency, built through
 * the all-arguments constructor in that order.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer delivery days info. */
@Getter
@Setter
@AllArgsConstructor
public class CustomerDeliveryDaysInfo {
	private int day;
	private String deliverySchemeCode;
	private int typeOfMerchandise;
	private int frequency;
}
