/*
 * Holds the app version, the login name and password, and the device ID, with getters and setters
 * generated by Lombok.
 */
package obvatia.dto.id;

import lombok.Getter;
import lombok.Setter;

/** The request of item dispense's synchronisation: the web user's login, as the linen assistant's login. */
@Getter
@Setter
public class ItemDispenseSyncronizeRequestDTO {
	private String appVersion;
	private String webUserLoginName;
	private String webUserPassword;
	private long deviceID;
}
