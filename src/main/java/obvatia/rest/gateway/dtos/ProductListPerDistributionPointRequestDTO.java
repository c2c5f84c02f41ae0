/*
 * Sends several product per distribution point entries in one call, as a list of
 * ProductListPerDistributionPointTypeDTO.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: product list per distribution point request. */
@Getter
@Setter
public class ProductListPerDistributionPointRequestDTO {
	private List<ProductListPerDistributionPointTypeDTO> productListPerDistributionPoint;
}
