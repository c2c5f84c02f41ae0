/*
 * Scan answer with error code, print note, container ID, customer name, consumption point
 * description and count lines. Unlike the add-cart response, it has no department field.
 */
package obvatia.dto.eca.response;

import java.util.List;

import obvatia.dto.eca.ECACountLineDTO;

import obvatia.dto.eca.ECAPrintNoteDTO;
import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ECA scan container response. */
@Getter
@Setter
public class ECAScanContainerResponseDTO {
	private String errorCode;
	private ECAPrintNoteDTO printNote;
	private String consumptionPointDescription;
	private String customerName;
	private List<ECACountLineDTO> countLines;
	private long containerID;
}
