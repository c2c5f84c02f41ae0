/*
 * A code and description pair for a product fin method.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: product fin method type. */
@Getter
@Setter
public class ProductFinMethodTypeDTO {
	private String code;
	private String description;
}
