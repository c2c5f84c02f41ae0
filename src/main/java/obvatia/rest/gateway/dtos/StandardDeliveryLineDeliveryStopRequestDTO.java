/*
 * Sends several delivery stop settings in one call, as a list of DeliveryStopTypeDTO.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: standard delivery line delivery stop request. */
@Getter
@Setter
public class StandardDeliveryLineDeliveryStopRequestDTO {
	private List<DeliveryStopTypeDTO> deliveryStop;
}
