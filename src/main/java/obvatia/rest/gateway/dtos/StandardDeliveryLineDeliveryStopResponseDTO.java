package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: standard delivery line delivery stop response. */
@Getter
@Setter
public class StandardDeliveryLineDeliveryStopResponseDTO extends DeliveryStopTypeDTO {
}
