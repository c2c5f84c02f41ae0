package obvatia.dto.bpa.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA route control container response. */
@Getter
@Setter
public class BPARouteControlContainerResponseDTO {
}
