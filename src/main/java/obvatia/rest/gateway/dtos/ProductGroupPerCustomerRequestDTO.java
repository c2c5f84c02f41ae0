/*
 * Links a product group and finishing method to a customer; here active is a nullable Boolean,
 * unlike the primitive in ProductGroupPerCustomerTypeDTO.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: product group per customer request. */
@Getter
@Setter
public class ProductGroupPerCustomerRequestDTO {
	private long customerNumber;
	private String productGroupCode;
	private String finishingMethodCode;
	private Boolean active;
}
