/*
 * Carries only a customer ID; Lombok adds its getter and setter.
 */
package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: LA plpd request. */
@Getter
@Setter
public class LAPlpdRequestDTO {
	private long customerID;
}
