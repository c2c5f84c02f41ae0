package obvatia.dto.tla.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: TLA mark ready for transfer response. */
@Getter
@Setter
public class TLAMarkReadyForTransferResponseDTO {
	private String errorCode;
}
