/*
 * A product type: code, description, the product group it belongs to and a nullable active flag.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: product type. */
@Getter
@Setter
public class ProductTypeDTO {
	private String code;
	private String description;
	private String productGroupCode;
	private Boolean active;
}
