package obvatia.dto.eca.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: ECA department list response. */
@Getter
@Setter
public class ECADepartmentListResponseDTO {
	private String errorCode;
	private String departmentList;
}
