package obvatia.dto.ga.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: galocker request. */
@Getter
@Setter
public class GALockerRequestDTO {
	private String appVersion;
	private long webUserID;
	private long customerID;
}
