/*
 * Carries only a customer ID; Lombok generates its getter and setter.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA department request. */
@Getter
@Setter
public class LADepartmentRequestDTO {
	private long customerID;
}
