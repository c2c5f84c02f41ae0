/*
 * Request for a delivery variation of one product, size and finishing method at a department and
 * consumption point, with quantity, reason, reference and end date.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: delivery variations request. */
@Getter
@Setter
public class DeliveryVariationsRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private String productCode;
	private Date deliveryDate;
	private String sizeCode;
	private String finishingMethodCode;
	private Long departmentNumber;
	private Long consumptionPointNumber;
	private String reasonCode;
	private String reference;
	private Integer quantity;
	private Boolean fixedDelivery;

	/**
	 * Returns the Boolean wrapper unchanged, so callers must handle null when the flag was not
	 * sent.
	 */
	public Boolean isFixedDelivery() {
		return fixedDelivery;
	}
	private Date endDate;
}
