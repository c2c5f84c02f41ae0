/*
 * Names one predefined value to attach to the flex field found by dialog, group and field code.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: add flex field predefined value. */
@Getter
@Setter
public class AddFlexFieldPredefinedValueDTO {
	private String dialogCode;
	private String flexFieldGroupCode;
	private String flexFieldCode;
	private String predefinedValue;
}
