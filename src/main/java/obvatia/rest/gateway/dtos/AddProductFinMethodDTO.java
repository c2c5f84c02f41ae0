/*
 * Links a fin method code to a product code, with a nullable sequence number.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: add product fin method. */
@Getter
@Setter
public class AddProductFinMethodDTO {
	private String productCode;
	private String finMethodCode;
	private Integer sequenceNumber;
}
