/*
 * A code and description pair for a product group.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: product group type. */
@Getter
@Setter
public class ProductGroupTypeDTO {
	private String code;
	private String description;
}
