/*
 * Runs one pass of the anniversary price raise. Each updater's statement is executed, and for
 * every row the updater's price object is refilled and priced at the current price times (100 +
 * percentage) / 100, rounded to four places. The new price is then created or stored over an
 * existing row with the same key, and the current price row is ended on the day before the
 * anniversary. After all kinds, the due contracts' next anniversary moves on twelve months. That
 * update must stay last, because every statement finds its rows through the same due condition on
 * NEXTANNIVERSARYDATE.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.DefaultWearerInvPrice;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.price.GenericPrice;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The plant process that raises the customers' prices on their contract's anniversary date: for
 * each kind of price, every price active on a due anniversary gets a successor that starts on
 * that date, raised by the contract's adjustment percentage (see AnniversaryPriceUpdatePDHelper
 * for the rows), the current price ends the day before, and the contract's next anniversary is a
 * year later.
 */
@Service
public class AnniversaryPriceUpdateProcess {

	/**
	 * The order in which the kinds are processed; each class is fetched through Main.getBean, so
	 * every class listed here must be available as a bean.
	 */
	private static final List<Class<? extends AnniversaryPriceUpdaterBasic<?>>> UPDATERS = List.of(RentAnniversaryPriceUpdater.class,
			ReplacementAnniversaryPriceUpdater.class, SalesAnniversaryPriceUpdater.class, ImageCareAnniversaryPriceUpdater.class,
			DefaultWearerInvAnniversaryPriceUpdater.class, EmblemTemplateAnniversaryPriceUpdater.class, RepairAnniversaryPriceUpdater.class,
			PLPCInsuranceAnniversaryPriceUpdater.class, EmblemTemplateLineAnniversaryPriceUpdater.class, SpecialChargeAnniversaryPriceUpdater.class);

	@AbsTransactional(doCommit = true)
	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess, "AnniversaryPriceUpdate");
		try {
			for (Class<? extends AnniversaryPriceUpdaterBasic<?>> c : UPDATERS) {
				update(Main.getBean(c), log);
			}
			// the next anniversary of the contracts that were due is a year later
			DbUtils.update("update CONTRACTSPERCUSTOMER set NEXTANNIVERSARYDATE = add_months(NEXTANNIVERSARYDATE, 12) "
					+ "where NEXTANNIVERSARYDATE <= current_date and nvl(ANNIVERSARYPRICEADJ, 0) <> 0");
		} finally {
			// Runs in finally, so the log is ended even when an updater or the contract update
			// throws.
			log.end();
		}
	}

	/** Raises the prices of one kind and logs how many, by the last percentage. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void update(AnniversaryPriceUpdaterBasic updater, ScheduledProcessLogFile log) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		// perc holds the percentage of the last row read, and only that value reaches the log
		// line, even when customers with different percentages were raised.
		double perc = 0;
		try {
			stmt = updater.getSqlStmtForPriceUpdate(Transaction.getConnection());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// getPrice returns the same object for every row; its ID is reset to 0 so that a
				// row whose key has no existing price is created instead of overwriting the
				// previous row's price.
				PersistentObject price = (PersistentObject) updater.getPrice();
				price.setID(0);
				// Columns 1-3 are the key IDs of the layout, passed alongside the whole row.
				updater.setFieldsFromResultSet(rs, price, rs.getLong(1), rs.getLong(2), rs.getLong(3));
				perc = rs.getDouble(5);
				Date anniversary = rs.getDate(6);
				// Example: current 10.3333 at 2.5% gives 10.3333 * 102.5 / 100 = 10.5916325,
				// rounded to 10.5916; a negative percentage such as -5 gives 95% of the price.
				double newPrice = ABSNumberUtils.round(rs.getDouble(4) * (100.0 + perc) / 100.0, 4);
				setPriceAndStart(price, newPrice, anniversary);
				if (price instanceof EmblemTemplatePrice || price instanceof EmblemTemplateLinePrice) {
					// prices of emblem templates (and their lines) have no persistence of their own: a copy of the current one
					String table = price.getClass().getSimpleName().toUpperCase();
					// Derives table and parent column from the class name: EmblemTemplateLinePrice
					// gives EMBLEMTEMPLATELINEPRICE and EMBLEMTEMPLATELINE_ID, so class and table
					// names must correspond.
					String parent = table.replace("PRICE", "") + "_ID";
					// The new row takes its ID from the table's sequence, copies the parent ID
					// from the current row (column 7), and gets the raised price and the
					// anniversary as start date.
					DbUtils.update("insert into " + table + " (" + table + "_ID, " + parent + ", PRICE, STARTDATE) select ?, " + parent + ", ?, ? from " + table
							+ " where " + table + "_ID = ?", DbUtils.queryLong(0, "select SEQ_" + table + ".nextval from DUAL"), newPrice, anniversary, rs.getLong(7));
					endCurrentPrice(table, rs.getLong(7), anniversary);
					count++;
					// Skips the persistence delegate path below, which these kinds do not use.
					continue;
				}
				IPersistenceDelegate pd = PersistenceDelegate.getPersistenceDelegateByPO(price.getClass());
				// When a row with the same key already exists, it is overwritten with the new
				// values instead of a second one being created.
				long existingID = existingID(updater, price);
				if (existingID > 0) {
					price.setID(existingID);
					pd.store(price);
				} else {
					pd.create(price);
				}
				// Price kinds that are not a GenericPrice keep their current row's end date
				// unchanged.
				if (price instanceof GenericPrice) {
					endCurrentPrice(price.getClass().getSimpleName().toUpperCase(), rs.getLong(7), anniversary);
				}
				count++;
			}
		} catch (SQLException ex) {
			// SQL failures are reported with the updater's message, and the statement and result
			// set are still closed by the finally block.
			throw new ServerArchipelException(updater.getMessage(), ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A kind with no due prices writes no log line.
		if (count > 0) {
			updater.updateLog(log, perc, updater.getMessage() + " (" + count + ")");
		}
	}

	/** The ID of the price that the new one stands for (same key), 0 when it is not there yet. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static long existingID(AnniversaryPriceUpdaterBasic updater, PersistentObject price) throws ServerArchipelException {
		try {
			return updater.getIdByCode(price);
		} catch (obvatia.exceptions.ExhaustedResultSetException e) {
			return 0;
		}
	}

	private static void setPriceAndStart(PersistentObject price, double value, Date start) {
		if (price instanceof GenericPrice p) {
			p.setPrice(value);
			p.setStartDate(start);
			// Clears the end date, since the reused object may still carry one from an earlier
			// row, so the new price stays open-ended.
			p.setEndDate(null);
		} else if (price instanceof DefaultWearerInvPrice p) {
			p.setPrice(value);
			p.setStartDate(start);
		}
	}

	/** Ends the price that the new one follows on the day before the anniversary. */
	private static void endCurrentPrice(String table, long currentID, Date anniversary) throws ServerArchipelException {
		if (currentID > 0) {
			// Example: an anniversary on the first of a month ends the current price on the last
			// day of the month before.
			DbUtils.update("update " + table + " set ENDDATE = ? where " + table + "_ID = ?", Date.valueOf(anniversary.toLocalDate().minusDays(1)), currentID);
		}
	}
}
