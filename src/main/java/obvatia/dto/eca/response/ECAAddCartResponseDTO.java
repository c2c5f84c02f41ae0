/*
 * Answer to adding a cart: an error code, the container ID, a print note, display names for
 * customer, department and consumption point, and the cart's count lines.
 */
package obvatia.dto.eca.response;

import java.util.List;

import obvatia.dto.eca.ECACountLineDTO;

import obvatia.dto.eca.ECAPrintNoteDTO;
import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ECA add cart response. */
@Getter
@Setter
public class ECAAddCartResponseDTO {
	private String errorCode;
	private long containerID;
	private ECAPrintNoteDTO printNote;
	private String customerName;
	private String departmentDesc;
	private String consumptionPointDesc;
	private List<ECACountLineDTO> countLines;
}
