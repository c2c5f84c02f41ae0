package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA mark ready for transfer response. */
@Getter
@Setter
public class TLAMarkReadyForTransferResponseDTO extends RestBasicResponseDTO {
}
