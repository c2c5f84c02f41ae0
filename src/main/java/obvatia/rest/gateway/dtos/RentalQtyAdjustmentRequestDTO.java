/*
 * Sends several rental quantity adjustments in one call, as a list of RentalQtyAdjustmentDTO.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: rental qty adjustment request. */
@Getter
@Setter
public class RentalQtyAdjustmentRequestDTO {
	private List<RentalQtyAdjustmentDTO> rentalQtyAdjustment;
}
