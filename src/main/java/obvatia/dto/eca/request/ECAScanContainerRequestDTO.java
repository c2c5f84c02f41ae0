package obvatia.dto.eca.request;

import java.sql.Date;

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
	private Date deliveryDate;
	private boolean park;
}
