package obvatia.dto.ra;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: mobile device data. */
@Getter
@Setter
public class MobileDeviceDataDTO {
	private String errorCode;
}
