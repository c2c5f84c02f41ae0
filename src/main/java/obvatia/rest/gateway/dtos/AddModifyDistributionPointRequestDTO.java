/*
 * Serves both adding and modifying a distribution point within a department; every field is
 * nullable.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: add modify distribution point request. */
@Getter
@Setter
public class AddModifyDistributionPointRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private Long distributionPointNumber;
	private Long departmentNumber;
	private String description;
	private String legacyDistributionPointNumber;
	private String costCenterCode;
	private String deliveryPointCode;
	private Boolean active;
	private String proofOfVisitBarcode;
	private String driverInstructions;
	private String remarkOnPackingNote;
	private String remarkOnDeliveryNote;
	/**
	 * The remark end dates are nullable Long numbers, not a date type.
	 */
	private Long packRemarkEndDate;
	private Long deliverRemarkEndDate;
}
