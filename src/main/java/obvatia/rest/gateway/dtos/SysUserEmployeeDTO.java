/*
 * Employee link of a system user, given by employee number and plant code.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: sys user employee. */
@Getter
@Setter
public class SysUserEmployeeDTO {
	private long employeeNumber;
	private String plantCode;
}
