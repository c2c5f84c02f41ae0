/*
 * Sends several on-site inventory adjustments in one call, as a list of
 * OnSiteInventoryAdjustmentDTO entries.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: on site inventory adjustment request. */
@Getter
@Setter
public class OnSiteInventoryAdjustmentRequestDTO {
	private List<OnSiteInventoryAdjustmentDTO> onSiteInventoryAdjustment;
}
