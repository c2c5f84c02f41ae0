package obvatia.dto.bpa.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: bparoute control container response. */
@Getter
@Setter
public class BPARouteControlContainerResponseDTO {
}
