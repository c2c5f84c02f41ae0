/*
 * Asks to change one wearer inventory line, found by wearer and sequence number: a list of
 * modification changes, free text, and a flag code with its action.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: wearer inventory modification request. */
@Getter
@Setter
public class WearerInventoryModificationRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private long wearerNumber;
	private long sequenceNumber;
	private String freeText;
	private String flagCode;
	private String flagAction;
	private List<ModificationChangeDTO> modificationChange;
}
