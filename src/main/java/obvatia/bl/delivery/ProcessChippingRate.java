/*
 * For each customer, computes the share of its unique items that have a UHF code, over the scope
 * the formula picks. It stores one row per customer under today's date after deleting rows with
 * the same date value and formula.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Service;

/**
 * The chipping rate per customer: the percentage of the customer's unique items that carry a chip (UHFCODE set), over
 * all its items in circulation (formula 1, standard) or over its items in stock only (formula 2). The rates of the day
 * are stored in CUSTOMERCHIPPINGRATE.
 */
@Service
public class ProcessChippingRate extends GenericService {

	/** Calculates and stores the rate of each customer with items; the number of customers. */
	public int calculateChippingPercentage(PlantProcess plantProcess, int formula) throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		// Only 2 selects the stock scope; any other value counts items that have a status. The
		// given formula value is still the one stored.
		String inScope = formula == 2 ? " and UI.ACTIVESTOCKLOCATION_ID is not null" : " and UI.STATUS_ID is not null";
		DbUtils.update("delete from CUSTOMERCHIPPINGRATE where CALCULATIONDATE = ? and FORMULA = ?", today, formula);
		int customers = 0;
		for (Object[] row : DbUtils.queryRows("select UI.CUSTOMER_ID, count(*), sum(case when UI.UHFCODE is not null then 1 else 0 end) from UNIQUEITEM UI"
				+ " where UI.CUSTOMER_ID is not null" + inScope + " group by UI.CUSTOMER_ID")) {
			// count(*) is at least 1 for each grouped customer, so the divisor is never zero; for
			// example, 30 chipped items out of 120 gives 25.0.
			double percentage = 100.0 * DbUtils.asLong(row[2]) / DbUtils.asLong(row[1]);
			customers += DbUtils.update("insert into CUSTOMERCHIPPINGRATE (CUSTOMER_ID, CALCULATIONDATE, FORMULA, PERCENTAGE) values (?, ?, ?, ?)", row[0], today,
					formula, percentage);
		}
		return customers;
	}
}
