/*
 * Request body that adds one String, transList, to the inherited general request fields.
 */
package obvatia.dto.ra.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: upload request. */
@Getter
@Setter
public class UploadRequestDTO extends RAGeneralRequestDTO {
	private String transList;
}
