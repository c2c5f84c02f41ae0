package obvatia.dto.tla.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA identify route response. */
@Getter
@Setter
public class TLAIdentifyRouteResponseDTO {
}
