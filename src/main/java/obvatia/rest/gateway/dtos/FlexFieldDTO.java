/*
 * One flex field definition: code, description, data type, mandatory and active flags, order
 * number and its list of allowed predefined values, which may be null.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: flex field. */
@Getter
@Setter
public class FlexFieldDTO {
	private String flexFieldCode;
	private String description;
	private String dataType;
	private Boolean mandatory;
	private Integer sequenceNumber;
	private Boolean active;
	private List<String> predefinedValues;
}
