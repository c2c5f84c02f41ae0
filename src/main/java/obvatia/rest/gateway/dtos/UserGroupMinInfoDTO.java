/*
 * Smallest user group reference: its name only.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: user group min info. */
@Getter
@Setter
public class UserGroupMinInfoDTO {
	private String groupName;
}
