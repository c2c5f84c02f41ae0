package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: wearer inventory info request. */
@Getter
@Setter
public class WearerInventoryInfoRequestDTO {
}
