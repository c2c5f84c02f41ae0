/*
 * Lists product sizes, each as a nested Product bean with IDs, code, description and quantity,
 * added to the inherited basic response fields. The products list stays null until set.
 */
package obvatia.dto.bpa.response;

import java.util.List;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA return items response. */
@Getter
@Setter
public class BPAReturnItemsResponseDTO extends RestBasicResponseDTO {
	private List<Product> products;

	/** A product size in the stock room location with its quantity. */
	@Getter
	@Setter
	public static class Product {
		private long productID;
		private String productCode;
		private String productDescription;
		private long sizeDefinitionID;
		private int quantity;
	}
}
