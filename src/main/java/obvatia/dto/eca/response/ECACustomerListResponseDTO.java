/*
 * Unlike the other list responses, the customers come as one String rather than a list of rows.
 */
package obvatia.dto.eca.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ECA customer list response. */
@Getter
@Setter
public class ECACustomerListResponseDTO {
	private String errorCode;
	private String customerList;
}
