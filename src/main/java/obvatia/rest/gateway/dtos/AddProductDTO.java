/*
 * Holds a product to add: its code, description, product group code and active flag.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: add product. */
@Getter
@Setter
public class AddProductDTO {
	private String code;
	private String description;
	private String productGroupCode;
	private Boolean active;
}
