/*
 * A contact person function code with its descriptions, held under a field name unlike the
 * descriptions field of ContactCategoryTypeDTO.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: contact person function type. */
@Getter
@Setter
public class ContactPersonFunctionTypeDTO {
	private String code;
	private List<DescriptionTypeDTO> contactPersonFunctionDescription;
}
