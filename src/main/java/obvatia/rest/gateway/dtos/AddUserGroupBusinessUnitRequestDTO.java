/*
 * Pairs a group name with a business unit code; UserGroupController overwrites groupName with the
 * path value.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: add user group business unit request. */
@Getter
@Setter
public class AddUserGroupBusinessUnitRequestDTO {
	private String groupName;
	private String businessUnitCode;
}
