/*
 * Lombok generates the getters and setters; the class adds only a route control ID to the
 * inherited general request fields.
 */
package obvatia.dto.ra;

import obvatia.dto.ra.request.RAGeneralRequestDTO;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: contact data sync request. */
@Getter
@Setter
public class ContactDataSyncRequest extends RAGeneralRequestDTO {
	private long routeControlID;
}
