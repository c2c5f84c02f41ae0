/*
 * Lombok supplies a constructor taking id, code and description in that order, plus getters only.
 */
package obvatia.dto.la;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A product of the customer's product list, for the linen and garment assistants: its ID, code and description. */
@Getter
@AllArgsConstructor
public class LAProductDTO {
	private long id;
	private String code;
	private String description;
}
