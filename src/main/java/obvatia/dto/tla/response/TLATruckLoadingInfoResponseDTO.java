package obvatia.dto.tla.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA truck loading info response. */
@Getter
@Setter
public class TLATruckLoadingInfoResponseDTO {
}
