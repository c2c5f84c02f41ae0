/*
 * Request body that adds a routes list, held as one String, and a token to the inherited general
 * fields.
 */
package obvatia.dto.ra.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: mark routes as exported request. */
@Getter
@Setter
public class MarkRoutesAsExportedRequestDTO extends RAGeneralRequestDTO {
	private String routesList;
	private String firebaseToken;
}
