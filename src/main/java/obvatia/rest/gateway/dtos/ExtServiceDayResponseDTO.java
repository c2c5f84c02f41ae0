/*
 * One service day result: a delivery point and a product group, each a code and description pair.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: ext service day response. */
@Getter
@Setter
public class ExtServiceDayResponseDTO {
	private DeliveryPointTypeDTO deliveryPoint;
	private ProductGroupTypeDTO productGroup;
}
