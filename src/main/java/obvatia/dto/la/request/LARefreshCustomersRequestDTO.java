/*
 * Carries only the web user ID, which reads as 0 when never set.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA refresh customers request. */
@Getter
@Setter
public class LARefreshCustomersRequestDTO {
	private long webUserID;
}
