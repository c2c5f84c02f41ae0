package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: distribution info response. */
@Getter
@Setter
public class DistributionInfoResponseDTO extends GatewayResponseDTO {
	private static final long serialVersionUID = 1L;

	private long customerNumber;
	private long departmentNumber;
	private long distributionPointNumber;
	private String description;
	private String legacyDistributionPointCode;
	private String costCenterCode;
	private String deliveryPointCode;
	private boolean active;
	private String proofOfVisitBarcode;
	private String remarkOnPackingNote;
	private String remarkOnDeliveryNote;
	private Date packRemarkEndDate;
	private Date deliverRemarkEndDate;

}
