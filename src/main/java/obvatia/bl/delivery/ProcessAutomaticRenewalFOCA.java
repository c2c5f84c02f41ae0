/*
 * Finds each free-of-charge adjustment that expired before today and moves its date forward in
 * whole steps of renewalMonths until it lies after today. It writes each new date back and returns
 * the summed update counts.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Service;

/**
 * The automatic renewal of the free-of-charge adjustments (FOCA) of the overuse contracts: an adjustment that has expired
 * is extended by the renewal period of the setting OVERUSECONTRACTRENEWAL, in months.
 */
@Service
public class ProcessAutomaticRenewalFOCA extends GenericService {

	/** Extends the expired adjustments by the months; the number renewed. */
	public int renewContract(PlantProcess plantProcess, int renewalMonths) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		int renewed = 0;
		for (Object[] row : DbUtils.queryRows("select FREEOFCHARGEADJUSTMENT_ID, EXPIRATIONDATE from FREEOFCHARGEADJUSTMENT where EXPIRATIONDATE < ?", today)) {
			LocalDate expiration = DbUtils.asDate(row[1]).toLocalDate();
			// Example: with 12 months, an adjustment that expired 14 months ago moves twice and
			// ends 10 months ahead. Only a positive renewalMonths advances the date, and
			// plusMonths clamps to a month's last day, so a 31st can shift earlier.
			while (!expiration.isAfter(today.toLocalDate())) {
				expiration = expiration.plusMonths(renewalMonths);
			}
			renewed += DbUtils.update("update FREEOFCHARGEADJUSTMENT set EXPIRATIONDATE = ? where FREEOFCHARGEADJUSTMENT_ID = ?", Date.valueOf(expiration), row[0]);
		}
		return renewed;
	}
}
