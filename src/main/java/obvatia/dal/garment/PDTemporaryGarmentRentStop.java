/*
 * Tells whether a customer's garment rent is stopped on a given date.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.Date;

import org.springframework.stereotype.Repository;

/** The periods in which a customer's garment rent is stopped (TEMPORARYGARMENTRENTSTOP). */
@Repository
public class PDTemporaryGarmentRentStop {

	/** Whether the date lies in a rent stop period of the customer (an open period has no end date). */
	public boolean isDateInStopPeriod(long customerID, Date date) throws ServerArchipelException {
		// Both ends are inclusive, and a null end date leaves the period open, so a period
		// starting on day S with no end covers every date from S on; one matching row is enough
		// for true.
		return DbUtils.queryLong(0, "select count(*) from TEMPORARYGARMENTRENTSTOP where CUSTOMER_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?)",
				customerID, date, date) > 0;
	}
}
