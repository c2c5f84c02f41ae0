/*
 * Department details returned on top of the inherited error code; every field is a primitive or a
 * string, so unset numbers read 0 and unset flags read false, never null.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The answer of a gateway call: department info response. */
@Getter
@Setter
public class DepartmentInfoResponseDTO extends GatewayResponseDTO {
	private static final long serialVersionUID = 1L;

	private long customerNumber;
	private long departmentNumber;
	private String description;
	private String costCenterCode;
	private long contactPersonNumber;
	private boolean active;
	private String legacyDepartmentCode;
	private long currentOccupancy;
	private boolean sendDelNoteToEmail;

}
