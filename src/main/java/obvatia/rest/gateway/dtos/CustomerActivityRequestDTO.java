package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: customer activity request. */
@Getter
@Setter
public class CustomerActivityRequestDTO {
}
