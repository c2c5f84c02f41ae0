package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: on site inventory adjustment response. */
@Getter
@Setter
public class OnSiteInventoryAdjustmentResponseDTO extends OnSiteInventoryAdjustmentDTO {
}
