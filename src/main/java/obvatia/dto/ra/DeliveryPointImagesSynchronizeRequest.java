/*
 * Standalone request body that repeats the general mobile request fields instead of extending
 * RAGeneralRequestDTO, then adds a route control ID and the last upload time.
 */
package obvatia.dto.ra;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: delivery point images synchronize request. */
@Getter
@Setter
public class DeliveryPointImagesSynchronizeRequest {
	private String appVersion;
	private String mobileUser;
	private String password;
	private String plantCode;
	private String mobileDeviceCode;
	private long routeControlID;
	/** The time of the assistant's last upload (as the app sends times): images saved after it are sent. */
	private long lastUploadTimestamp;
}
