package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA store mat response. */
@Getter
@Setter
public class BPAStoreMatResponseDTO extends RestBasicResponseDTO {
}
