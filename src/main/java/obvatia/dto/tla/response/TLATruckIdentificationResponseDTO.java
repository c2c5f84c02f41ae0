package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA truck identification response. */
@Getter
@Setter
public class TLATruckIdentificationResponseDTO extends RestBasicResponseDTO {
}
