/*
 * Reports, for credit card and ACH payments, whether a fixed pay date falls on the database's
 * current date and whether one lies after it, using one grouped query.
 */
package obvatia.dal.plant;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.billing.DTOCreditCardFixedPayDaysScheduled;
import org.springframework.stereotype.Repository;

@Repository
public class PDCreditCardFixedPayDates {

	public DTOCreditCardFixedPayDaysScheduled getFixedScheduledPayDatesInfo() throws ServerArchipelException {
		// PAYMENTTYPE is 'C' for credit card and 'A' for ACH payments.
		DTOCreditCardFixedPayDaysScheduled info = new DTOCreditCardFixedPayDaysScheduled();
		// Grouping gives one row per payment type, and the max of each case expression is 1 when
		// any row of that type matches and 0 otherwise.
		for (Object[] row : DbUtils.queryRows("select PAYMENTTYPE, max(case when PAYDATE = current_date then 1 else 0 end), "
				+ "max(case when PAYDATE > current_date then 1 else 0 end) from CREDITCARDFIXEDPAYDATES group by PAYMENTTYPE")) {
			// The flags are read as Number because the driver decides their Java type.
			boolean today = ((Number) row[1]).intValue() == 1;
			boolean future = ((Number) row[2]).intValue() == 1;
			// Payment types other than C and A are ignored, and a type with no rows leaves the
			// DTO's flags as they were constructed.
			if ("C".equals(row[0])) {
				info.setCurrentDateScheduledForCreditCard(today);
				info.setFutureDateScheduledForCreditCard(future);
			} else if ("A".equals(row[0])) {
				info.setCurrentDateScheduledForACH(today);
				info.setFutureDateScheduledForACH(future);
			}
		}
		return info;
	}

}
