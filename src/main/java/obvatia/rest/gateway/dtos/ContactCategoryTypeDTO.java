/*
 * A contact category code together with its list of descriptions.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: contact category type. */
@Getter
@Setter
public class ContactCategoryTypeDTO {
	private String code;
	private List<DescriptionTypeDTO> descriptions;
}
