/*
 * Names the customer and the web user of the call; both IDs read as 0 when unset.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA customer repl sch request. */
@Getter
@Setter
public class LACustomerReplSchRequestDTO {
	private long customerID;
	private long webUserID;
}
