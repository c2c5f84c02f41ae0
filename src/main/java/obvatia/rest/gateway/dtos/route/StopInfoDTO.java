package obvatia.rest.gateway.dtos.route;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: stop info. */
@Getter
@Setter
public class StopInfoDTO {
}
