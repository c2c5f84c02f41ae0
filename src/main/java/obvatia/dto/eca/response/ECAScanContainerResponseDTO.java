package obvatia.dto.eca.response;

import java.util.List;

import obvatia.dto.eca.ECACountLineDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ECA scan container response. */
@Getter
@Setter
public class ECAScanContainerResponseDTO {
	private String errorCode;
	private String printNote;
	private String consumptionPointDescription;
	private String customerName;
	private List<ECACountLineDTO> countLines;
	private long containerID;
}
