/*
 * Request body carrying several standard delivery line entries at once, as one list.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: standard delivery line request. */
@Getter
@Setter
public class StandardDeliveryLineRequestDTO {
	private List<StandardDeliveryLineTypeDTO> standardDeliveryLine;
}
