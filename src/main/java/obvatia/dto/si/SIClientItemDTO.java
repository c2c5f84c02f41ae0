/*
 * Carries an error code alongside a list of SIUniqueResidentialItemDTO entries as a Lombok bean.
 */
package obvatia.dto.si;

import java.util.List;
import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: SI client item. */
@Getter
@Setter
public class SIClientItemDTO {
	private String errorCode;
	private List<SIUniqueResidentialItemDTO> uniqueResidentialItems;
}
