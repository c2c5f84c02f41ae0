/*
 * Response body with Lombok-made accessors that holds an error code beside the list of follow-up
 * notes; both stay null until set.
 */
package obvatia.dto.ra;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: contact data sync response. */
@Getter
@Setter
public class ContactDataSyncResponse {
	private String errorCode;
	/** The follow-up notes of the route's contacts not sent to the assistant yet. */
	private List<ContactFollowUpNoteDTO> contactFollowUpNotes;
}
