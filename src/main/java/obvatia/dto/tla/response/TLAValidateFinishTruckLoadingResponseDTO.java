package obvatia.dto.tla.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA validate finish truck loading response. */
@Getter
@Setter
public class TLAValidateFinishTruckLoadingResponseDTO {
}
