/*
 * Adds the user's full name and a string-to-string map of system settings to the inherited error
 * code field.
 */
package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA login response. */
@Getter
@Setter
public class TLALoginResponseDTO extends RestBasicResponseDTO {
	private String fullUserName;
	private Map<String, String> systemSettings;
}
