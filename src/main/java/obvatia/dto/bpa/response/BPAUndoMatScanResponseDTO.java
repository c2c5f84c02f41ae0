package obvatia.dto.bpa.response;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA undo mat scan response. */
@Getter
@Setter
public class BPAUndoMatScanResponseDTO extends RestBasicResponseDTO {
}
