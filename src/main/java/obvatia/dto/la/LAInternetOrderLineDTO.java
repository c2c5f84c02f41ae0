/*
 * Lombok's all-arguments constructor takes the seven fields in declaration order. With only
 * getters generated, no field can be reassigned afterwards.
 */
package obvatia.dto.la;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A line of an internet order (INTERNETORDERLINE): type 1 a count, 2 an order. */
@Getter
@AllArgsConstructor
public class LAInternetOrderLineDTO {
	private long id;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private int type;
	private int status;
	private int quantity;
}
