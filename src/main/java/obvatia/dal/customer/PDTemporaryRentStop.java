/*
 * Expands the temporary rent stops of one product line that overlap a requested period into a list
 * of single days. The query keeps stops that start on or before the period's end and either end on
 * or after its start or have no end; each stop is then clipped to the period and walked one day at
 * a time.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The temporary rent stops of the customer product lines (table TEMPORARYRENTSTOP: STARTDATE, ENDDATE). */
@Repository
public class PDTemporaryRentStop {

    /** Every day (yyyy-MM-dd) from the start date to the end date on which the product line's rent was stopped. */
    public List<String> allDatesFortemporaryRentStopForRent(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
            long distributionPointID, Date startDate, Date endDate) throws ServerArchipelException {
        List<String> dates = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select STARTDATE, ENDDATE from TEMPORARYRENTSTOP where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
                + "and FINISHINGMETHOD_ID = ? and DISTRIBUTIONPOINT_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?)",
                customerID, productID, sizeDefinitionID, finishingMethodID, distributionPointID, endDate, startDate)) {
            LocalDate from = DbUtils.asDate(row[0]).toLocalDate();
            // A stop with a null ENDDATE is open-ended, so it is taken to run to the period's end.
            LocalDate to = row[1] == null ? endDate.toLocalDate() : DbUtils.asDate(row[1]).toLocalDate();
            // The walk starts at the later of the stop start and the period start, and ends at the
            // earlier of the stop end and the period end. Example: a stop from the 3rd to the 10th
            // and a period from the 5th to the 7th give the 5th, 6th and 7th.
            for (LocalDate day = from.isBefore(startDate.toLocalDate()) ? startDate.toLocalDate() : from; !day.isAfter(to) && !day.isAfter(endDate.toLocalDate()); day = day.plusDays(1)) {
                // Overlapping stops would yield the same day twice; this check keeps each date
                // once, in first-seen order.
                if (!dates.contains(day.toString())) {
                    dates.add(day.toString());
                }
            }
        }
        return dates;
    }
}
