/*
 * Returns an error code and the list of sort positions; the list stays null, not empty, until it
 * is set.
 */
package obvatia.dto.pal.response;

import java.util.List;
import obvatia.dto.pal.PALMatSortPositionDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: clean mat sort positions response. */
@Getter
@Setter
public class CleanMatSortPositionsResponseDTO {
	private String errorCode;
	private List<PALMatSortPositionDTO> positions;
}
