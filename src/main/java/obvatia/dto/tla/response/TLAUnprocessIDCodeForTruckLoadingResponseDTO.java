package obvatia.dto.tla.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA unprocess ID code for truck loading response. */
@Getter
@Setter
public class TLAUnprocessIDCodeForTruckLoadingResponseDTO extends RestBasicResponseDTO {
}
