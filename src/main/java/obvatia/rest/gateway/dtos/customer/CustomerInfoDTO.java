package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer info. */
@Getter
@Setter
public class CustomerInfoDTO {
	private String specialInfo;
	private String ediInfo;
	private String lockerManagementInfo;
	private String garmentInfo;
	private String billingInfo;
	private String deliveryInfo;
	private String containerInfo;
	private String orderingInfo;
	private String webPortalInfo;
	private String masterAccInfo;
	private String generalInfo;
	private String mainInfo;
	private String deliveryDaysInfo;
	private String customerAddresses;
}
