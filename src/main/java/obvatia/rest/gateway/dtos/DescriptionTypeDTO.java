/*
 * A description in one language, keyed by its language code.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: description type. */
@Getter
@Setter
public class DescriptionTypeDTO {
	private String languageCode;
	private String description;
}
