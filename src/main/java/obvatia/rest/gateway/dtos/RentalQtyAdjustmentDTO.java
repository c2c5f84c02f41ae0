/*
 * One rental quantity change for a product at a distribution point, with reason code, quantity,
 * remark and the java.sql.Date it applies to.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: rental qty adjustment. */
@Getter
@Setter
public class RentalQtyAdjustmentDTO {
	private UniqueProductListPerDistributionPointTypeDTO uniqueProductListPerDistributionPoint;
	private String reasonCode;
	private Integer quantity;
	private String remark;
	private Date adjustmentDate;
}
