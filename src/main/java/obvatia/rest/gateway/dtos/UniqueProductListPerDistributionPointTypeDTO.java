/*
 * Natural key of a product list per distribution point: customer, department and distribution
 * point numbers, with product, size definition and finishing method codes.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: unique product list per distribution point type. */
@Getter
@Setter
public class UniqueProductListPerDistributionPointTypeDTO {
	private Long customerNumber;
	private Long departmentNumber;
	private Long distributionPointNumber;
	private String productCode;
	private String sizeDefinitionCode;
	private String finishingMethodCode;
}
