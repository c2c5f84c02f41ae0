/*
 * A business unit of a user group, named only by its code.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: user group business unit. */
@Getter
@Setter
public class UserGroupBusinessUnitDTO {
	private String businessUnitCode;
}
