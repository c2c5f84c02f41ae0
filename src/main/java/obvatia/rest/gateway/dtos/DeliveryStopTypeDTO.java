/*
 * Describes when rent stops for one standard delivery line in three ways, each with its own
 * primitive flag that defaults to false: a java.sql.Date range, a yearly week range with a return
 * week, and a year plus week range.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: delivery stop type. */
@Getter
@Setter
public class DeliveryStopTypeDTO {
	private StandardDeliveryLineInfoDTO standardDeliveryLine;
	private Date startDate;
	private Date endDate;
	private boolean stopRentForDate;
	private Integer yearlyStartWeek;
	private Integer yearlyStopWeek;
	private Integer returnWeek;
	private boolean stopRentForWeek;
	private Integer startYear;
	private Integer endYear;
	private Integer startWeek;
	private Integer endWeek;
	private boolean stopRentForYearWeek;
}
