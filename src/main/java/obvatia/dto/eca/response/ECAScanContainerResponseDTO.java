package obvatia.dto.eca.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ecascan container response. */
@Getter
@Setter
public class ECAScanContainerResponseDTO {
	private String errorCode;
	private String printNote;
	private String consumptionPointDescription;
	private String customerName;
	private String countLines;
	private long containerID;
}
