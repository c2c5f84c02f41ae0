/*
 * One modification, given as its group code and modification code.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: modification. */
@Getter
@Setter
public class ModificationDTO {
	private String modificationGroupCode;
	private String modificationCode;
}
