/*
 * Replaces one predefined value of a flex field, located by dialog, group and field code, with
 * newPredefinedValue.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: modify flex field predefined value. */
@Getter
@Setter
public class ModifyFlexFieldPredefinedValueDTO {
	private String dialogCode;
	private String flexFieldGroupCode;
	private String flexFieldCode;
	private String predefinedValue;
	private String newPredefinedValue;
}
