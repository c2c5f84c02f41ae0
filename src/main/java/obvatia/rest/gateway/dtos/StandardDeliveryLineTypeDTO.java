/*
 * Key of one standard delivery line with the inactive date and fixed rent quantity to set on it.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: standard delivery line type. */
@Getter
@Setter
public class StandardDeliveryLineTypeDTO {
	private StandardDeliveryLineInfoDTO standardDeliveryLine;
	private Long dateInactive;
	private Integer fixedRentQuantity;
}
