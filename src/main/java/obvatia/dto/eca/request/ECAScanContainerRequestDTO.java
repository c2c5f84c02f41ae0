/*
 * A scanned ID code with three flags (unassign, park and confirmParkedCounts), all false by
 * default, plus the delivery date as a long.
 */
package obvatia.dto.eca.request;


import obvatia.dto.eca.MobileDeviceInfoDTO;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: ECA scan container request. */
@Getter
@Setter
public class ECAScanContainerRequestDTO {
	private MobileDeviceInfoDTO mobileDeviceInfoDTO;
	private String idCode;
	private boolean unassign;
	private boolean confirmParkedCounts;
	private long deliveryDate;
	private boolean park;
}
