/*
 * Changes one flex field, located by dialog, group and field code. Its flags and sequence number
 * are nullable wrappers.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: modify flex field. */
@Getter
@Setter
public class ModifyFlexFieldDTO {
	private String dialogCode;
	private String flexFieldGroupCode;
	private String flexFieldCode;
	private String description;
	private String dataType;
	private Boolean mandatory;
	private Integer sequenceNumber;
	private Boolean active;
}
