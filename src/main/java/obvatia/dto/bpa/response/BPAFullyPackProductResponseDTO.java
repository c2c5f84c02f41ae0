package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA fully pack product response. */
@Getter
@Setter
public class BPAFullyPackProductResponseDTO extends RestBasicResponseDTO {
}
