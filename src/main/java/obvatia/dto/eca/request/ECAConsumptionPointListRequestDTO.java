package obvatia.dto.eca.request;

import java.sql.Date;

import obvatia.dto.eca.MobileDeviceInfoDTO;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: ECA consumption point list request. */
@Getter
@Setter
public class ECAConsumptionPointListRequestDTO {
	private MobileDeviceInfoDTO mobileDeviceInfoDTO;
	private Date deliveryDate;
	private long departmentID;
}
