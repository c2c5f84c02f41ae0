/*
 * Builds one select over fixed info, item, customer, product and size. A bound condition is added
 * only for each filter that is given. It then walks the rows, computes each new end date, and
 * writes the ones that differ unless this is a test run. The number of differing rows goes back as
 * the progress message.
 */
package obvatia.bl.scan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Recalculates the end date of the full rent of the garments (UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT):
 * the first issue date plus the customer's rent period (CUSTOMER.RENTPERIOD, weeks), for the items
 * of the customers (numbers), products and sizes in the ranges whose first issue lies between the
 * dates; one item only when uniqueItemID is above 0. A test run only reports how many items change.
 */
@Service
public class RecalculateEndDateForRentProcedures {

	public void doRecalculate(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize,
			String maxSize, Date minimumDate, Date maximumDate, boolean isTestRun, long uniqueItemID) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		// Rows without a first issue date, or with a null, zero or negative rent period, never
		// reach the loop, so every row there has both values.
		StringBuilder where = new StringBuilder(" from UNIQUEITEMFIXEDINFO F join UNIQUEITEM UI on UI.UNIQUEITEM_ID = F.UNIQUEITEM_ID"
				+ " join CUSTOMER C on C.CUSTOMER_ID = UI.CUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " join SIZEDEFINITION S on S.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " where F.FIRSTISSUEDATE is not null and nvl(C.RENTPERIOD, 0) > 0");
		// Filled in step with the appended conditions, so the placeholders and the values stay in
		// the same order.
		List<Object> params = new ArrayList<>();
		// A customer number of 0 or below means no bound, as does a null or empty product or size
		// code.
		add(where, params, "C.CUSTOMERNUMBER >= ?", minCustomer > 0 ? minCustomer : null);
		add(where, params, "C.CUSTOMERNUMBER <= ?", maxCustomer > 0 ? maxCustomer : null);
		add(where, params, "P.CODE >= ?", minProduct);
		add(where, params, "P.CODE <= ?", maxProduct);
		add(where, params, "S.CODE >= ?", minSize);
		add(where, params, "S.CODE <= ?", maxSize);
		// Passed as Timestamps, so the bounds keep the time of day and not only the date.
		add(where, params, "F.FIRSTISSUEDATE >= ?", minimumDate == null ? null : new java.sql.Timestamp(minimumDate.getTime()));
		add(where, params, "F.FIRSTISSUEDATE <= ?", maximumDate == null ? null : new java.sql.Timestamp(maximumDate.getTime()));
		add(where, params, "UI.UNIQUEITEM_ID = ?", uniqueItemID > 0 ? uniqueItemID : null);
		// The loop reads the ID, the first issue date, the rent period and the old end date by
		// index 0 to 3, so this column order must hold.
		List<Object[]> rows = DbUtils.queryRows("select F.UNIQUEITEM_ID, F.FIRSTISSUEDATE, C.RENTPERIOD, F.ENDDATEFULLRENT" + where, params.toArray());
		proxyPL.setNoOfUnitsBar(rows.size());
		int changed = 0;
		for (Object[] row : rows) {
			// A cancel stops the loop, but the count so far is still reported and the process is
			// still ended.
			if (proxyPL.isProcessCancelled()) {
				break;
			}
			java.time.LocalDate first = DbUtils.asDate(row[1]).toLocalDate();
			// The time of day is dropped first; with RENTPERIOD 4 the end date falls exactly 28
			// calendar days after the first issue.
			java.sql.Date endDate = java.sql.Date.valueOf(first.plusWeeks(DbUtils.asLong(row[2])));
			Date old = (Date) row[3];
			// Both sides are compared as yyyy-mm-dd text, so an old value that differs only in
			// time of day counts as unchanged. A null old value always counts as changed.
			if (old == null || !endDate.toString().equals(new java.sql.Date(old.getTime()).toString())) {
				changed++;
				// A test run still counts the change but writes nothing.
				if (!isTestRun) {
					DbUtils.update("update UNIQUEITEMFIXEDINFO set ENDDATEFULLRENT = ? where UNIQUEITEM_ID = ?", endDate, DbUtils.asLong(row[0]));
				}
			}
			proxyPL.incrementBar();
		}
		proxyPL.setMessage(String.valueOf(changed));
		proxyPL.endProcess(null);
	}

	private static void add(StringBuilder where, List<Object> params, String condition, Object value) {
		// A bound is added only for a non-null value that is not the empty string; any other
		// value, 0 included, is bound as given.
		if (value != null && !"".equals(value)) {
			where.append(" and ").append(condition);
			params.add(value);
		}
	}
}
