/*
 * Asks for one standard delivery line, identified by the nested StandardDeliveryLineInfoDTO.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: get standard delivery line request. */
@Getter
@Setter
public class GetStandardDeliveryLineRequestDTO {
	private StandardDeliveryLineInfoDTO standardDeliveryLine;
}
