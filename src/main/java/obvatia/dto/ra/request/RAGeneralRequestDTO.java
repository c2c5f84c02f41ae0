/*
 * Base request body whose five String fields the other request DTOs inherit, with accessors
 * generated by Lombok.
 */
package obvatia.dto.ra.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: RA general request. */
@Getter
@Setter
public class RAGeneralRequestDTO {
	private String appVersion;
	private String mobileUser;
	private String password;
	private String plantCode;
	private String mobileDeviceCode;
}
