package obvatia.dto.ra;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: contact data sync response. */
@Getter
@Setter
public class ContactDataSyncResponse {
	private String errorCode;
}
