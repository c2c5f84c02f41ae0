package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA merge containers response. */
@Getter
@Setter
public class TLAMergeContainersResponseDTO extends RestBasicResponseDTO {
}
