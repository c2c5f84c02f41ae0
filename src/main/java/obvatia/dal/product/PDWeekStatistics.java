/*
 * Keeps running totals of invoiced amount and quantity per customer, business unit, turnover group
 * and invoice week in WEEKSTATISTICS, and reads them back for export. fillWeekStatistics sums each
 * invoice's lines in SQL. It then either adds the sums to an existing statistics row or inserts a
 * new row, using a count query to choose. The export methods return the rows with their column
 * names in a DTOExportData, limited to the given business units, range of customer numbers and
 * range of weeks.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.util.ABSDateUtils;
import java.util.Arrays;
import obvatia.dal.DbUtils;
import java.util.List;
import obvatia.dal.PersistenceDelegate;
import obvatia.bl.billing.DTOExportData;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Holds no state of its own; every call goes straight to the database through DbUtils.
 */
@Repository
public class PDWeekStatistics {

	public void fillWeekStatistics(List<InvoiceHeader> invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException {
		// Each invoice line of the invoices adds its amount and billed quantity to the statistics row of its bill-to customer,
		// invoicing business unit, turnover group and invoice week; revenue invoices (generateRevenueInvoices) are kept apart.
		for (InvoiceHeader ih : invoiceHeaders) {
			// Returns one row per bill-to customer, business unit, turnover group and invoice date
			// of the invoice. Positions 0 to 3 hold those keys, 4 the summed amount and 5 the
			// summed billed quantity; coalesce treats missing amounts and quantities as 0.
			for (Object[] row : DbUtils.queryRows("select IH.BILLTOCUSTOMER_LINK_ID, IH.INVOICEBUSINESSUNIT_ID, IL.TURNOVERGROUP_ID, IH.INVOICEDATE, "
					+ "sum(coalesce(IL.AMOUNT, 0)), sum(coalesce(IL.BILLEDQTY, 0)) from INVOICEHEADER IH join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
					+ "where IH.INVOICEHEADER_ID = ? group by IH.BILLTOCUSTOMER_LINK_ID, IH.INVOICEBUSINESSUNIT_ID, IL.TURNOVERGROUP_ID, IH.INVOICEDATE", ih.getID())) {
				// An invoice without a date is counted in the week of the current date.
				java.util.Date invoiceDate = row[3] == null ? new java.util.Date() : (java.util.Date) row[3];
				// Year and week both come from ABSDateUtils, so the pair describes the same week
				// even near the turn of a year.
				int week = ABSDateUtils.getWeekNumber(invoiceDate);
				int year = ABSDateUtils.getYearNumberOfWeek(invoiceDate);
				// The six key values are bound, in this order, to the six placeholders of the
				// where clause below.
				Object[] key = { row[0], row[1], row[2], year, week, generateRevenueInvoices ? "Y" : "N" };
				// coalesce with -1 on both sides lets a row without a turnover group match a key
				// whose turnover group is null, which a plain equality would never do.
				String where = " where CUSTOMER_ID = ? and BUSINESSUNIT_ID = ? and coalesce(TURNOVERGROUP_ID, -1) = coalesce(?, -1) and STATYEAR = ? and STATWEEK = ? and REVENUE = ?";
				if (DbUtils.queryLong(0, "select count(*) from WEEKSTATISTICS" + where, key) > 0) {
					// The two sums bind first and the key values bind after them, following the
					// placeholders of the set part and then the where part.
					DbUtils.update("update WEEKSTATISTICS set AMOUNT = AMOUNT + ?, QUANTITY = QUANTITY + ?" + where,
							new Object[] { row[4], row[5], key[0], key[1], key[2], key[3], key[4], key[5] });
				} else {
					DbUtils.update("insert into WEEKSTATISTICS (CUSTOMER_ID, BUSINESSUNIT_ID, TURNOVERGROUP_ID, STATYEAR, STATWEEK, REVENUE, AMOUNT, QUANTITY) "
							+ "values (?, ?, ?, ?, ?, ?, ?, ?)", key[0], key[1], key[2], key[3], key[4], key[5], row[4], row[5]);
				}
			}
		}
	}

	public DTOExportData getRecordsForExportWeekStatistics(List<BusinessUnit> allBuIDs, long minBillTo, long maxBillTo, int rWeek, int year) throws ServerArchipelException {
		// A single week is a range whose start and end are the same week and year.
		return getRecordsForExportWeekStatisticsPerWeek(allBuIDs, minBillTo, maxBillTo, rWeek, year, rWeek, year);
	}

	public DTOExportData getRecordsForExportWeekStatisticsPerWeek(List<BusinessUnit> allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear) throws ServerArchipelException {
		// The statistics rows of the business units, bill-to customers in the number range and weeks in the range.
		DTOExportData data = new DTOExportData();
		data.setColumnNames(new ArrayList<>(Arrays.asList("BUSINESSUNIT", "CUSTOMERNUMBER", "CUSTOMERNAME", "YEAR", "WEEK", "TURNOVERGROUP_ID", "AMOUNT", "QUANTITY")));
		List<Object[]> rows = new ArrayList<>();
		// With no business units, the result has its column names but no rows, and no SQL with an
		// empty in list runs.
		if (allBuIDs != null && !allBuIDs.isEmpty()) {
			List<Object> params = new ArrayList<>();
			for (BusinessUnit bu : allBuIDs) {
				params.add(bu.getID());
			}
			params.add(minBillTo);
			params.add(maxBillTo);
			// The year and week are packed as year times 100 plus week, so one between comparison
			// can span a turn of year: week 52 of year Y gives Y*100+52, which lies below week 1
			// of Y+1, (Y+1)*100+1.
			params.add(fromYear * 100 + fromWeek);
			params.add(toYear * 100 + toWeek);
			// Params hold the business unit IDs first, then the two customer numbers, then the two
			// packed weeks, matching the order of the placeholders.
			rows = DbUtils.queryRows("select BU.CODE, C.CUSTOMERNUMBER, C.NAME, WS.STATYEAR, WS.STATWEEK, WS.TURNOVERGROUP_ID, WS.AMOUNT, WS.QUANTITY from WEEKSTATISTICS WS "
					+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = WS.BUSINESSUNIT_ID join CUSTOMER C on C.CUSTOMER_ID = WS.CUSTOMER_ID "
					+ "where WS.BUSINESSUNIT_ID in (" + PersistenceDelegate.getParams(allBuIDs.size()) + ") and C.CUSTOMERNUMBER between ? and ? "
					+ "and WS.STATYEAR * 100 + WS.STATWEEK between ? and ? order by BU.CODE, C.CUSTOMERNUMBER, WS.STATYEAR, WS.STATWEEK", params.toArray());
		}
		data.setRows(rows);
		return data;
	}
}
