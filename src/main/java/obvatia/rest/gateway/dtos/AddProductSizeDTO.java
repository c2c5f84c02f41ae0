/*
 * Adds a size to a product, with sequence number, packing amount and theoretical weight, all
 * nullable.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: add product size. */
@Getter
@Setter
public class AddProductSizeDTO {
	private String productCode;
	private String sizeCode;
	private Integer sequenceNumber;
	private Long packingAmount;
	private Float theoreticalWeight;
}
