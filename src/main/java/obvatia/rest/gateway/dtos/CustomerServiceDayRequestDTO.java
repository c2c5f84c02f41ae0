/*
 * Queries a customer's service days. distributionPointNumber is primitive, so it is 0 when
 * omitted, while departmentNumber and the other boxed fields stay null.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: customer service day request. */
@Getter
@Setter
public class CustomerServiceDayRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private Long departmentNumber;
	private long distributionPointNumber;
	private Integer yearNumber;
	private String productCode;
	private String sizeDefinitionCode;
	private String finishingMethodCode;
	private String languageCode;
	private Character showPlannedForPast;
}
