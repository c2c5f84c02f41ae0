package obvatia.rest.gateway.dtos;

import java.sql.Date;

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
	private long passwordExpires;
	private String plantCode;
	private boolean active;
	private String contactMgrFullRights;
	private String creditCardAuthorized;
	private boolean showContactAtLogin;
	private String changePasswordNextLogin;
	private boolean mayChangeDeliveryWorkOrder;
	private boolean mayChangeDeliverySalesNote;
	private boolean mayChangeStockroomForWorkOrder;
	private boolean mayChangeStockroomForMountingOrder;
	private boolean mayChangePriorityForWorkOrder;
	private boolean mayUndoStockReception;
	private String weightOverride;
	private String employee;
	private Date dateActive;
	private Date dateInactive;
}
