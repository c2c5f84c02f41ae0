/*
 * Identifies a consumption point by customer, department and distribution point numbers, each
 * nullable.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: consumption point delivery type. */
@Getter
@Setter
public class ConsumptionPointDeliveryTypeDTO {
	private Long customerNumber;
	private Long departmentNumber;
	private Long distributionPointNumber;
}
