package obvatia.dto.bpa.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: bpacomplete packing response. */
@Getter
@Setter
public class BPACompletePackingResponseDTO {
}
