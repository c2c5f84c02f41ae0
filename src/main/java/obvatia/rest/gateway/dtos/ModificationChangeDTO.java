/*
 * Modifications to apply to one product and size, given as a list of group and modification code
 * pairs.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: modification change. */
@Getter
@Setter
public class ModificationChangeDTO {
	private String sizeCode;
	private String productCode;
	private List<ModificationDTO> modifications;
}
