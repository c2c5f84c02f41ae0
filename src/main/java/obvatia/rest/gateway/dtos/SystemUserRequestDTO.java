/*
 * Input for creating or changing a system user: login data, user group, language, remark, password
 * expiry, plant, rights flags, the linked employee and the active date range.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The request of a gateway call: system user request. */
@Getter
@Setter
public class SystemUserRequestDTO {
	private String userName;
	private String password;
	private String userGroupName;
	private String languageCode;
	private String fullName;
	private String remark;
	private Integer passwordExpires;
	private String plantCode;
	private Boolean active;
	private Boolean contactMgrFullRights;
	private Boolean creditCardAuthorized;
	private Boolean showContactAtLogin;
	private Boolean changePasswordNextLogin;
	private Boolean mayChangeDeliveryWorkOrder;
	private Boolean mayChangeDeliverySalesNote;
	private Boolean mayChangeStockroomForWorkOrder;
	private Boolean mayChangeStockroomForMountingOrder;
	private Boolean mayChangePriorityForWorkOrder;
	private Boolean mayUndoStockReception;
	private Boolean weightOverride;
	/**
	 * Nested employee link, given by employee number and plant code rather than by an ID.
	 */
	private SysUserEmployeeDTO employee;
	// yyyyMMdd, as the reads (SystemUserDTO) hand them out
	private Long dateActive;
	private Long dateInactive;
}
