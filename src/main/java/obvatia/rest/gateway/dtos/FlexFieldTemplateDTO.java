/*
 * A flex field template, keyed by dialog code and flex field group code, holding its flex field
 * definitions as FlexFieldDTO entries.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: flex field template. */
@Getter
@Setter
public class FlexFieldTemplateDTO {
	private String dialogCode;
	private String flexFieldGroupCode;
	private String description;
	private Boolean active;
	private List<FlexFieldDTO> flexFields;
}
