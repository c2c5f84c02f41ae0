/*
 * Changes the description or active flag of a flex field template, located by dialog and group
 * code.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: modify flex field template. */
@Getter
@Setter
public class ModifyFlexFieldTemplateDTO {
	private String dialogCode;
	private String flexFieldGroupCode;
	private String description;
	private Boolean active;
}
