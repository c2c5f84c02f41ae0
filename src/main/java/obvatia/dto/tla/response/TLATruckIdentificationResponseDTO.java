package obvatia.dto.tla.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA truck identification response. */
@Getter
@Setter
public class TLATruckIdentificationResponseDTO {
}
