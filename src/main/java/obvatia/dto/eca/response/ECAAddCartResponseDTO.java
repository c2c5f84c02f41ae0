package obvatia.dto.eca.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ecaadd cart response. */
@Getter
@Setter
public class ECAAddCartResponseDTO {
	private String errorCode;
	private long containerID;
	private String printNote;
	private String customerName;
	private String departmentDesc;
	private String consumptionPointDesc;
	private String countLines;
}
