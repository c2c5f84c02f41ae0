/*
 * Names the web user and the customer whose lockers are wanted, plus the app version.
 */
package obvatia.dto.ga.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: GA locker request. */
@Getter
@Setter
public class GALockerRequestDTO {
	private String appVersion;
	private long webUserID;
	private long customerID;
}
