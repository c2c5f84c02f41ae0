/*
 * A user group plus the business units to create with it in the same call.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: add user group request. */
@Getter
@Setter
public class AddUserGroupRequestDTO extends UserGroupDTO {
	private List<UserGroupBusinessUnitDTO> businessUnits;
}
