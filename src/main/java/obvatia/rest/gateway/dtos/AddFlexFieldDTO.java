/*
 * Holds one flex field to add, keyed by dialog, group and field code; the boxed flags and sequence
 * number stay null when left out of a request.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: add flex field. */
@Getter
@Setter
public class AddFlexFieldDTO {
	private String dialogCode;
	private String flexFieldGroupCode;
	private String flexFieldCode;
	private String description;
	private String dataType;
	private Boolean mandatory;
	private Integer sequenceNumber;
	private Boolean active;
	private List<String> predefinedValues;
}
