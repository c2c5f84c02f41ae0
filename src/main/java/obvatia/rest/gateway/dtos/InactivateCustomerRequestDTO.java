package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: inactivate customer request. */
@Getter
@Setter
public class InactivateCustomerRequestDTO {
}
