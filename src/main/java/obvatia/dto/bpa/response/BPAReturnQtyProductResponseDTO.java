package obvatia.dto.bpa.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: bpareturn qty product response. */
@Getter
@Setter
public class BPAReturnQtyProductResponseDTO {
}
