/*
 * A mutable Lombok bean whose two IDs default to 0 until set.
 */
package obvatia.dto.la;

import lombok.Getter;
import lombok.Setter;

/** The request of the linen assistant's internet orders: the web user and its customer. */
@Getter
@Setter
public class LAInternetOrderRequestDTO {
	private long webUserID;
	private long customerID;
}
