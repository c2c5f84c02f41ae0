/*
 * Standalone request body that copies the general mobile request fields instead of inheriting
 * them, plus the route control ID and the scanned container code.
 */
package obvatia.dto.ra;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: load mat carry unit as extra unit request. */
@Getter
@Setter
public class LoadMatCarryUnitAsExtraUnitRequest {
	private String appVersion;
	private String mobileUser;
	private String password;
	private String plantCode;
	private String mobileDeviceCode;
	private long routeControlID;
	/** The ID code (PRIMARYID) of the mat carry unit's container, as scanned. */
	private String matCarryUnitCode;
}
