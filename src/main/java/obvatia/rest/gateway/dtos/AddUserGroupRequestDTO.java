package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: add user group request. */
@Getter
@Setter
public class AddUserGroupRequestDTO {
	private String groupName;
	private String description;
	private String businessUnits;
}
