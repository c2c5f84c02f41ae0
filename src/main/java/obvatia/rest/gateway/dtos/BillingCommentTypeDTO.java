/*
 * One billing comment. The numeric fields are primitives, so omitted values arrive as 0.
 */
package obvatia.rest.gateway.dtos;


import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: billing comment type. */
@Getter
@Setter
public class BillingCommentTypeDTO {
	private int type;
	private long startDate;
	private long endDate;
	private String description;
}
