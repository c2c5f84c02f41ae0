package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: rental qty adjustment response. */
@Getter
@Setter
public class RentalQtyAdjustmentResponseDTO extends RentalQtyAdjustmentDTO {
}
