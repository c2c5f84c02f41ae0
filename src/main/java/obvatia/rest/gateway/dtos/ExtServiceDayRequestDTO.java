/*
 * Asks for service days between two primitive long dates for one delivery point code and language,
 * with the customer number inherited.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: ext service day request. */
@Getter
@Setter
public class ExtServiceDayRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private long fromDate;
	private long toDate;
	private String languageCode;
	private String deliveryPointCode;
}
