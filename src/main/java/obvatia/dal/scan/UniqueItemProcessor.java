/*
 * Runs set-based UNIQUEITEM updates on the current transaction's connection, for plant jobs and
 * for wearer-inventory settlements. Every statement goes through update, with status IDs resolved
 * by statusID through appServerCache in the session locale, the user taken from sysUserID and the
 * time from now. The plant subquery and the optional not-scanned-since clause are placed so that
 * the values passed line up with the placeholders in textual order.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Batch updates of unique items (table UNIQUEITEM): the plant jobs that put items in circulation
 * and attach automatic flags, and the settlement of lost items (rag, or make customer owned) for
 * the wearer inventories of UNIQUEITEMNONPOOL. Unique item statuses are of type "UI": "20" in
 * circulation, "30" assigned, "40" ragged.
 */
@Repository
public class UniqueItemProcessor {

	/**
	 * Its one placeholder takes the plant ID, so that value must be given where the subquery sits
	 * in the enclosing statement.
	 */
	private static final String PLANT_BUSINESSUNITS = "select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?";

	/**
	 * Resolves status IDs and automatic flags for the statements below.
	 */
	private AppServerCache appServerCache;

	/**
	 * Plant job 12: the assigned items ("UI"/"30") of the plant go in circulation ("UI"/"20") with
	 * start-rent-from 1, as the inscan does for a single item.
	 */
	public void putItemsInCirculation(PlantProcess plantProcess) throws ServerArchipelException {
		// The values follow the placeholder order: new status, user, time, old status, then the
		// plant ID for PLANT_BUSINESSUNITS.
		update("update UNIQUEITEM set STATUS_ID = ?, STARTRENTFROM = 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where STATUS_ID = ? and BUSINESSUNIT_ID in (" + PLANT_BUSINESSUNITS + ")",
				statusID("20"), sysUserID(), now(), statusID("30"), plantProcess.getPlant().getID());
	}

	/**
	 * Plant job 13: the in circulation items of the plant that have a replacement work order get
	 * the automatic replacement flag (type 4) when they do not carry it yet. Nothing else shows
	 * this job; this is the plainest version its name implies.
	 */
	public void putAutoReplacementFlag(PlantProcess plantProcess) throws ServerArchipelException {
		attachAutoFlag(4, "UI.REPLACEMENTWORKORDER_ID is not null", plantProcess);
	}

	/**
	 * Plant job 29. Nothing in the program names the automatic flag (event) of the season nor which
	 * items it goes on (the seasons' weeks, the customers' SEASONAUTOFLAGALLOWED), so the job ends
	 * with an error that says so.
	 */
	public void putSeasonalFlag(PlantProcess plantProcess) throws ServerArchipelException {
		String msg = "The seasonal flag (plant process 29) is not available in this build: the code shows neither its automatic flag nor its rule";
		throw new ServerArchipelException(msg, msg);
	}

	public void ragInBatch(List<Long> wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason) throws ServerArchipelException {
		// With onlyNotScannedSince false the date is never read, so null is accepted here.
		ragInBatch(wearerInventoryIDs, reasonCode, ragReason, false, null, false, -1);
	}

	/**
	 * Rags ("UI"/"40") the not yet ragged unique items of the wearer inventories; with
	 * onlyNotScannedSince, only those not scanned in since the date. The reason code, rag reason
	 * and the last two values are not stored: no column of UNIQUEITEM holds them.
	 */
	public void ragInBatch(List<Long> wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason,
			boolean onlyNotScannedSince, Date date, boolean fromSettlement, long id) throws ServerArchipelException {
		long ragged = statusID("40");
		// Runs one update per wearer inventory; an empty list changes nothing.
		for (Long wiID : wearerInventoryIDs) {
			// "<> ?" skips items that are already ragged; items with a null status are skipped as
			// well, since the comparison is unknown for null.
			update("update UNIQUEITEM UI set UI.STATUS_ID = ?, UI.SYSTEMUSER_ID = ?, UI.TIMESTAMP = ? "
					+ "where UI.STATUS_ID <> ? and UI.UNIQUEITEM_ID in (select NP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL NP where NP.WEARERINVENTORY_ID = ?)"
					+ notScannedSince(onlyNotScannedSince), params(onlyNotScannedSince, date, ragged, sysUserID(), now(), ragged, wiID));
		}
	}

	public void makeCOGFromCompleteSettlement(List<Long> wearerInventoryIDs, ReasonCode reasonCode) throws ServerArchipelException {
		makeCOGFromCompleteSettlement(wearerInventoryIDs, reasonCode, false, null);
	}

	/**
	 * Makes the unique items of the wearer inventories customer owned (COG: CUSTOMEROWNED 'Y');
	 * with onlyNotScannedSince, only those not scanned in since the date.
	 */
	public void makeCOGFromCompleteSettlement(List<Long> wearerInventoryIDs, ReasonCode reasonCode,
			boolean onlyNotScannedSince, Date date) throws ServerArchipelException {
		// There is no status condition here, so items that are already ragged are marked customer
		// owned too.
		for (Long wiID : wearerInventoryIDs) {
			update("update UNIQUEITEM UI set UI.CUSTOMEROWNED = 'Y', UI.SYSTEMUSER_ID = ?, UI.TIMESTAMP = ? "
					+ "where UI.UNIQUEITEM_ID in (select NP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL NP where NP.WEARERINVENTORY_ID = ?)"
					+ notScannedSince(onlyNotScannedSince), params(onlyNotScannedSince, date, sysUserID(), now(), wiID));
		}
	}

	private static String notScannedSince(boolean onlyNotScannedSince) {
		// An item that was never inscanned counts as not scanned since the date.
		return onlyNotScannedSince ? " and (UI.LASTINSCANDATE is null or UI.LASTINSCANDATE < ?)" : "";
	}

	/** The values, with the date of notScannedSince last. */
	private static Object[] params(boolean onlyNotScannedSince, Date date, Object... values) {
		if (!onlyNotScannedSince) {
			return values;
		}
		// The date goes last because its clause is appended at the end. For ragInBatch with the
		// flag set, the six values are status, user, time, status, wearer inventory and this
		// Timestamp, and date must then be non-null or getTime fails.
		Object[] result = java.util.Arrays.copyOf(values, values.length + 1);
		result[values.length] = new Timestamp(date.getTime());
		return result;
	}

	private void attachAutoFlag(int autoFlagType, String condition, PlantProcess plantProcess) throws ServerArchipelException {
		// A type of 0 or less, or one for which the cache has no flag, leaves nothing to do.
		Flag flag = autoFlagType > 0 ? appServerCache.getAutoFlag(autoFlagType) : null;
		if (flag == null) {
			return;
		}
		// The not exists guard keeps a rerun from attaching the same flag twice; STARTDATE is
		// today as a date without a time.
		update("insert into UNIQUEITEMFLAG (FLAG_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, UNIQUEITEM_ID) "
				+ "select ?, ?, ?, ?, UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.STATUS_ID = ? and " + condition
				+ " and UI.BUSINESSUNIT_ID in (" + PLANT_BUSINESSUNITS + ") "
				+ "and not exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and F.FLAG_ID = ?)",
				flag.getID(), new java.sql.Date(System.currentTimeMillis()), sysUserID(), now(), statusID("20"),
				plantProcess.getPlant().getID(), flag.getID());
	}

	/**
	 * Placeholders are bound in the given order, failures go to ExceptionHandlerServer.handle, and
	 * the statement is closed in finally, while the connection stays with the transaction.
	 */
	private void update(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private long statusID(String code) throws ServerArchipelException {
		Session session = ServerSessionMgr.getCurrentSession();
		// Without a session, the default locale is used for the lookup.
		return appServerCache.getStatusID("UI", code, session == null ? Locale.getDefault() : session.getLocale());
	}

	private static long sysUserID() {
		Session session = ServerSessionMgr.getCurrentSession();
		// 0 stands for no user when there is no session or no profile.
		return session == null || session.getSysUserProfile() == null ? 0 : session.getSysUserProfile().getID();
	}

	private static Timestamp now() {
		return Timestamp.valueOf(LocalDateTime.now());
	}
}
