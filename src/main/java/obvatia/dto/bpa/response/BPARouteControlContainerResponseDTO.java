/*
 * Returns containers as a list of RouteControlContainerInfoDTO items from the delivery package,
 * added to the inherited basic response fields. The list is null until a setter fills it.
 */
package obvatia.dto.bpa.response;

import java.util.List;

import obvatia.bl.delivery.RouteControlContainerInfoDTO;
import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA route control container response. */
@Getter
@Setter
public class BPARouteControlContainerResponseDTO extends RestBasicResponseDTO {
	private List<RouteControlContainerInfoDTO> containers;
}
