/*
 * A code and description pair for a delivery point, nested in ExtServiceDayResponseDTO.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: delivery point type. */
@Getter
@Setter
public class DeliveryPointTypeDTO {
	private String code;
	private String description;
}
