package obvatia.dto.tla.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: tlascan idresponse. */
@Getter
@Setter
public class TLAScanIDResponseDTO {
}
