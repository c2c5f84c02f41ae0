/*
 * All data of one customer, grouped by topic with each group in its own object. Every group other
 * than mainInfo starts as null and stays null unless it is set.
 */
package obvatia.rest.gateway.dtos.customer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer info. */
@Getter
@Setter
public class CustomerInfoDTO {
	private CustomerSpecialInfo specialInfo;
	private CustomerEDIInfo ediInfo;
	private CustomerLockerManagementInfo lockerManagementInfo;
	private CustomerGarmentInfo garmentInfo;
	private CustomerBillInfo billingInfo;
	private CustomerDeliveryInfo deliveryInfo;
	private CustomerContainerInfo containerInfo;
	private CustomerOrderingInfo orderingInfo;
	private CustomerWEBPortalInfo webPortalInfo;
	private MasterAccountInfo masterAccInfo;
	private CustomerGeneralInfo generalInfo;
	/** Always present: the main fields are read for every customer. */
	private CustomerMainInfo mainInfo = new CustomerMainInfo();
	/**
	 * One entry per delivery day record, each with its own scheme, merchandise type and frequency.
	 */
	private List<CustomerDeliveryDaysInfo> deliveryDaysInfo;
	private CustomerAddressesInfo customerAddresses;
}
