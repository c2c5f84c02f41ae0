package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: scan mat carry unit PAL response. */
@Getter
@Setter
public class ScanMatCarryUnitPALResponseDTO {
}
