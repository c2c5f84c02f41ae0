/*
 * Distribution point details, keyed by customer, department and distribution point numbers,
 * returned together with the error code inherited from GatewayResponseDTO.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: distribution info response, named and typed as AddModifyDistributionPointRequestDTO (dates as yyyyMMdd numbers), so that it goes back as an update. */
@Getter
@Setter
public class DistributionInfoResponseDTO extends GatewayResponseDTO {
	private static final long serialVersionUID = 1L;

	private long customerNumber;
	private long departmentNumber;
	private long distributionPointNumber;
	private String description;
	private String legacyDistributionPointNumber;
	private String costCenterCode;
	private String deliveryPointCode;
	private boolean active;
	private String proofOfVisitBarcode;
	private String remarkOnPackingNote;
	private String remarkOnDeliveryNote;
	/**
	 * The two remark end dates are Long, unlike the primitive keys above, so a missing end date
	 * stays null instead of reading 0.
	 */
	private Long packRemarkEndDate;
	private Long deliverRemarkEndDate;

}
