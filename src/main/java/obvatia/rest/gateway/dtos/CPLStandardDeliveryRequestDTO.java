/*
 * Wraps a list of CPLStandardDeliveryTypeDTO entries sent together as one request.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: CPL standard delivery request. */
@Getter
@Setter
public class CPLStandardDeliveryRequestDTO {
	private List<CPLStandardDeliveryTypeDTO> standardDelivery;
}
