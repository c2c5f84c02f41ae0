package obvatia.dto.ra.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: upload request. */
@Getter
@Setter
public class UploadRequestDTO {
	private String appVersion;
	private String mobileUser;
	private String plantCode;
	private String mobileDeviceCode;
	private String transList;
}
