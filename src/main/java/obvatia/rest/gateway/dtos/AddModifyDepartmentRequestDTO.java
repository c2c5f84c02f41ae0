/*
 * Serves both adding and modifying a department, with one Boolean per delivery weekday and other
 * department settings that stay null when omitted.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: add modify department request. */
@Getter
@Setter
public class AddModifyDepartmentRequestDTO extends GatewayRequestDTO {
	private static final long serialVersionUID = 1L;

	private Long departmentNumber;
	private String description;
	private String costCenterCode;
	/**
	 * This field is primitive, unlike the others: when the body leaves it out it stays 0, which
	 * cannot be told apart from an explicit 0.
	 */
	private long contactPersonNumber;
	private Boolean active;
	private String legacyDepartmentCode;
	private String sortAddress;
	private Short currentOccupancy;
	private Boolean standardPackAmount;
	private Boolean sendDelNoteToEmail;
	private Boolean bulkDeliveriesDept;
	private Boolean excludeFromBulkDelivery;
	private String plantDepartmentCode;
	private Boolean deliveryMonday;
	private Boolean deliveryTuesday;
	private Boolean deliveryWednesday;
	private Boolean deliveryThursday;
	private Boolean deliveryFriday;
	private Boolean deliverySaturday;
	private Boolean deliverySunday;
}
