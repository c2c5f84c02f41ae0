/*
 * One standard delivery entry keyed by customer, department, distribution point and sequence,
 * naming a plant department code and a transport article code. All fields are nullable.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: CPL standard delivery type. */
@Getter
@Setter
public class CPLStandardDeliveryTypeDTO {
	private Long customerNumber;
	private Long departmentNumber;
	private Long distributionPointNumber;
	private Integer sequenceNumber;
	private String plantDepartmentCode;
	private String transportArticleCode;
}
