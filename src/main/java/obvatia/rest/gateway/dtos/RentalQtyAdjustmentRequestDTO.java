package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: rental qty adjustment request. */
@Getter
@Setter
public class RentalQtyAdjustmentRequestDTO {
	private String rentalQtyAdjustment;
}
