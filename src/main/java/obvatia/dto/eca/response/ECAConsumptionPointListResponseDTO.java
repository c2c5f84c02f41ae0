/*
 * Error code plus the consumption points as search rows of ID, number and description; the list is
 * null until set.
 */
package obvatia.dto.eca.response;

import java.util.List;
import obvatia.dto.eca.ECALiveSearchItemLineDTO;
import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ECA consumption point list response. */
@Getter
@Setter
public class ECAConsumptionPointListResponseDTO {
	private String errorCode;
	private List<ECALiveSearchItemLineDTO> consumptionPointList;
}
