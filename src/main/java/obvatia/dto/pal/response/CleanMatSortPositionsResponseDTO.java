package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: clean mat sort positions response. */
@Getter
@Setter
public class CleanMatSortPositionsResponseDTO {
}
