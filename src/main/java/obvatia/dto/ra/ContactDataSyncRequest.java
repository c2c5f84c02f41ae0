package obvatia.dto.ra;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: contact data sync request. */
@Getter
@Setter
public class ContactDataSyncRequest {
	private String appVersion;
}
