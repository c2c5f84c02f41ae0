package obvatia.dto.ra.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: mark routes as exported request. */
@Getter
@Setter
public class MarkRoutesAsExportedRequestDTO {
	private String appVersion;
	private String mobileUser;
	private String plantCode;
	private String mobileDeviceCode;
	private String routesList;
	private String firebaseToken;
}
