/*
 * Submits the counted lines for a container, customer, consumption point and delivery date. The
 * countLines list is null unless set, and confirmParkedCounts is sent here as in the add-cart and
 * scan requests.
 */
package obvatia.dto.eca.request;


import obvatia.dto.eca.MobileDeviceInfoDTO;

import java.util.List;

import obvatia.dto.eca.ECACountLineDTO;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: ECA process counts request. */
@Getter
@Setter
public class ECAProcessCountsRequestDTO {
	private MobileDeviceInfoDTO mobileDeviceInfoDTO;
	private boolean confirmParkedCounts;
	private List<ECACountLineDTO> countLines;
	private long containerID;
	private long deliveryDate;
	private long consumptionPointID;
	private long customerID;
}
