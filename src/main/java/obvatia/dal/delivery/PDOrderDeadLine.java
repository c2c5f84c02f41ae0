/*
 * Reads a plant's order deadline for a delivery date from ORDERDEADLINE and decides whether an
 * order may still be placed, which is true when no deadline exists or when the current time has
 * not passed the deadline plus a grace period.
 */
package obvatia.dal.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The ordering deadlines of the plants per delivery date (table ORDERDEADLINE). */
@Repository
public class PDOrderDeadLine {

	/** The plant's ordering deadline for the delivery date, or null when none is set. */
	public Timestamp getOrderDeadLine(long plantID, Date deliveryDate) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select DEADLINE from ORDERDEADLINE where PLANT_ID = ? and DELIVERYDATE = ?", plantID, deliveryDate);
		// Only the first row counts, and its first column is cast straight to Timestamp, so
		// DEADLINE must come back from the driver as a Timestamp.
		return rows.isEmpty() ? null : (Timestamp) rows.get(0)[0];
	}

	/** Whether an order for the delivery date may still be placed now: before the plant's deadline plus the grace time (minutes); true without deadline. */
	public boolean checkDeadLine(Date deliveryDate, Date today, long plantID, int graceTimeMinutes) throws ServerArchipelException {
		Timestamp deadline = getOrderDeadLine(plantID, deliveryDate);
		// The grace minutes become milliseconds through a long factor, so 15 minutes adds 900,000
		// ms without int overflow.
		return deadline == null || System.currentTimeMillis() <= deadline.getTime() + graceTimeMinutes * 60_000L;
	}
}
