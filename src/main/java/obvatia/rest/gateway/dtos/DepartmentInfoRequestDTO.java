package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: department info request. */
@Getter
@Setter
public class DepartmentInfoRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private String verifiedCustomer;
}
