package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: delivery stop type. */
@Getter
@Setter
public class DeliveryStopTypeDTO {
	private String standardDeliveryLine;
	private Date startDate;
	private Date endDate;
	private boolean stopRentForDate;
	private Integer yearlyStartWeek;
	private Integer yearlyStopWeek;
	private Integer returnWeek;
	private boolean stopRentForWeek;
	private int startYear;
	private int endYear;
	private int startWeek;
	private int endWeek;
	private boolean stopRentForYearWeek;
}
