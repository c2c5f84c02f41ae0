/*
 * A customer's delivery point by code: description, active flag, sort address, break times, hours
 * per day, address and contact person.
 */
package obvatia.rest.gateway.dtos.customer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: delivery point info. */
@Getter
@Setter
public class DeliveryPointInfoDTO {
	private String deliveryPointCode;
	private String description;
	private boolean active;
	private String sortAddress;
	private String breakStartTime;
	private String breakEndTime;
	private List<BusinessHoursInfo> businessHours;
	private AddressInfo deliveryAddress;
	private ContactPersonInfoDTO contactPerson;
	private long customerNumber;
}
