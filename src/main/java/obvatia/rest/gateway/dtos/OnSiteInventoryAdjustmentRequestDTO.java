package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: on site inventory adjustment request. */
@Getter
@Setter
public class OnSiteInventoryAdjustmentRequestDTO {
	private String onSiteInventoryAdjustment;
}
