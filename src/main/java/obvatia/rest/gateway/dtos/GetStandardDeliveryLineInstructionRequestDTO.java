/*
 * Asks for the instruction of one standard delivery line on one day number; dayNumber is a
 * primitive long defaulting to 0.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: get standard delivery line instruction request. */
@Getter
@Setter
public class GetStandardDeliveryLineInstructionRequestDTO {
	private long dayNumber;
	private StandardDeliveryLineInfoDTO standardDeliveryLine;
}
