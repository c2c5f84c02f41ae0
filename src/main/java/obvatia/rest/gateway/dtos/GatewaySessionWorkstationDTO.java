/*
 * Identifies the workstation of a gateway session by primitive long IDs, which read 0 when unset.
 * Since it is Serializable, a non-null plant must also be serializable, or serializing fails with
 * NotSerializableException.
 */
package obvatia.rest.gateway.dtos;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The workstation that a gateway session works on: its ID, business unit, plant department and plant. */
@Getter
@Setter
public class GatewaySessionWorkstationDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private long businessUnitID;
	private long plantDepartmentID;
	private WorkstationPlantDTO plant;
}
