/*
 * Response body with Lombok accessors: an error code plus the image list, each null until set.
 */
package obvatia.dto.ra;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: delivery point images synchronize response. */
@Getter
@Setter
public class DeliveryPointImagesSynchronizeResponse {
	private String errorCode;
	private List<DeliveryPointImageDTO> deliveryPointImages;
}
