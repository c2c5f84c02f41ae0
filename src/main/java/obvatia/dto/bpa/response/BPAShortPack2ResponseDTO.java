package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA short pack 2 response. */
@Getter
@Setter
public class BPAShortPack2ResponseDTO extends RestBasicResponseDTO {
}
