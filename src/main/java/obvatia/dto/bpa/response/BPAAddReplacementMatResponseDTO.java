package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA add replacement mat response. */
@Getter
@Setter
public class BPAAddReplacementMatResponseDTO extends RestBasicResponseDTO {
}
