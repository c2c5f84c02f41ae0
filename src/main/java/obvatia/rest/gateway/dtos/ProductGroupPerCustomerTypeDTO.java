/*
 * A product group and finishing method assigned to a customer, with a primitive active flag that
 * defaults to false.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: product group per customer type. */
@Getter
@Setter
public class ProductGroupPerCustomerTypeDTO {
	private String productGroupCode;
	private String finishingMethodCode;
	private boolean active;
}
