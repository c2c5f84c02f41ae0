/*
 * Adds the cart with the given ID code for a customer, consumption point and delivery date; the
 * date is sent as a plain long.
 */
package obvatia.dto.eca.request;


import obvatia.dto.eca.MobileDeviceInfoDTO;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: ECA add cart request. */
@Getter
@Setter
public class ECAAddCartRequestDTO {
	private MobileDeviceInfoDTO mobileDeviceInfoDTO;
	private String cartIDCode;
	private long customerID;
	private long deliveryDate;
	private long consumptionPointID;
	private boolean confirmParkedCounts;
}
