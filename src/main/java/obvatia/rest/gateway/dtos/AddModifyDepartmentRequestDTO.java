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
	private long contactPersonNumber;
	private boolean active;
	private String legacyDepartmentCode;
	private String sortAddress;
	private long currentOccupancy;
	private String standardPackAmount;
	private String sendDelNoteToEmail;
	private String bulkDeliveriesDept;
	private String excludeFromBulkDelivery;
	private String plantDepartmentCode;
	private String deliveryMonday;
	private String deliveryTuesday;
	private String deliveryWednesday;
	private String deliveryThursday;
	private String deliveryFriday;
	private String deliverySaturday;
	private String deliverySunday;
}
