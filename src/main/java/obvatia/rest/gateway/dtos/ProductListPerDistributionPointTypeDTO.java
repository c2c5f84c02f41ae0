/*
 * One product at a distribution point, keyed by the nested unique type, with count sequence,
 * ordering method and holiday usage factor as nullable Integers.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: product list per distribution point type. */
@Getter
@Setter
public class ProductListPerDistributionPointTypeDTO {
	private UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint;
	private Integer countSequence;
	private Integer orderingMethod;
	private Integer holidayUsageFactor;
}
