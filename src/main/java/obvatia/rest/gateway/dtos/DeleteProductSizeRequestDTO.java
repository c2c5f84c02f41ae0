/*
 * Keys of a product size to delete: a product code and a size code, either of which may arrive
 * null.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: delete product size request. */
@Getter
@Setter
public class DeleteProductSizeRequestDTO {
	private String productCode;
	private String sizeCode;
}
