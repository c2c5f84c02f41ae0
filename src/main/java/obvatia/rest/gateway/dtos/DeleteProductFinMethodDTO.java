/*
 * Keys of a product and fin method link to delete, given as two plain string codes.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: delete product fin method. */
@Getter
@Setter
public class DeleteProductFinMethodDTO {
	private String productCode;
	private String finMethodCode;
}
