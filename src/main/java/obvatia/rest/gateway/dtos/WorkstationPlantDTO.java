/*
 * Plant ID and code, serializable with an explicit version number of 1.
 */
package obvatia.rest.gateway.dtos;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The plant of a gateway session's workstation. */
@Getter
@Setter
public class WorkstationPlantDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private long plantID;
	private String code;
}
