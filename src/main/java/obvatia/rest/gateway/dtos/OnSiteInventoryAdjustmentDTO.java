/*
 * One inventory count for a product at a distribution point, keyed by the nested
 * UniqueProductListPerDistributionPointTypeDTO, with quantity, reference and count date.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: on site inventory adjustment. */
@Getter
@Setter
public class OnSiteInventoryAdjustmentDTO {
	private UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint;
	private Long quantity;
	private String reference;
	private Date inventoryDate;
}
