/*
 * Maps Batch objects to the BATCH table for the generic PersistenceDelegate, whose SQL strings the
 * constructor sets and whose create, store and loadInfo bind or read them in matching column
 * order. The read helper and query turn rows shaped like LOAD into batches, and several finders
 * reuse LOAD by replacing its where clause. The other methods are single queries or updates over
 * batches and their client delivery notes, scans and customer settings, run on the transaction's
 * current connection.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.delivery.Route;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.List;
import obvatia.bl.pwb.Batch;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.pwb.DTODelayedBatch;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for BATCH. */
@Repository
public class PDBatch extends PersistenceDelegate<Batch> {

	public PDBatch() {
		// The bind order in create and store must follow these column lists; LOAD also reads color
		// and day, which create and store never write.
		CREATE = "insert into BATCH (BATCH_ID, BATCHNUMBER, BATCHDATE, YEAR, WEEK, STATUS, ORIGIN, CUSTOMER_ID, ROUTE_ID, BULKMASTERBATCH_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
		STORE = "update BATCH set BATCHNUMBER = ?, BATCHDATE = ?, YEAR = ?, WEEK = ?, STATUS = ?, ORIGIN = ?, CUSTOMER_ID = ?, ROUTE_ID = ?, BULKMASTERBATCH_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCH_ID = ?";
		LOAD = "select BATCH_ID, BATCHNUMBER, BATCHDATE, YEAR, WEEK, STATUS, ORIGIN, CUSTOMER_ID, ROUTE_ID, BULKMASTERBATCH_ID, SYSTEMUSER_ID, TIMESTAMP, BATCHCOLOR_ID, DAY_ID from BATCH where BATCH_ID = ?";
		// Locks the batch row until the transaction ends and returns its last user and timestamp.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from BATCH where BATCH_ID = ? for update";
		REMOVE = "delete from BATCH where BATCH_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Batch po, long sysUserID) throws Exception {
		// The ID is taken and set on the batch before the insert, so it is bound as the first
		// value and returned.
		long id = getTableNextID(Transaction.getConnection(), "BATCH");
		po.setID(id);
		// References bind their ID or SQL null; the Object cast makes the conditional a reference
		// type so the null branch is not unboxed.
		DbUtils.bind(stmt, id,
			po.getBatchNumber(),
			po.getBatchDate(),
			po.getYear(),
			po.getWeek(),
			po.getStatus(),
			po.getOrigin(),
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getRoute() != null ? (Object) po.getRoute().getID() : null,
			po.getBulkMasterBatch() != null ? (Object) po.getBulkMasterBatch().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Batch po, long sysUserID) throws Exception {
		// Same order as create without the ID, which binds last for the where clause; the
		// timestamp is renewed on every store.
		DbUtils.bind(stmt,
			po.getBatchNumber(),
			po.getBatchDate(),
			po.getYear(),
			po.getWeek(),
			po.getStatus(),
			po.getOrigin(),
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getRoute() != null ? (Object) po.getRoute().getID() : null,
			po.getBulkMasterBatch() != null ? (Object) po.getBulkMasterBatch().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No row updated means the batch no longer exists; that is reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Batch po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
			// Color and day are read only here, since read also serves finder rows whose columns
			// end at TIMESTAMP; the null check is needed because getLong gives 0 for null.
			po.setBatchColor(rs.getObject(13) != null ? new BatchColor(rs.getLong(13)) : null);
			po.setDay(rs.getObject(14) != null ? new Day(rs.getLong(14)) : null);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads columns 2 to 12, the ones shared by LOAD and the finders; the caller sets the ID from
	 * column 1. Customer, route and master batch become objects holding only their ID.
	 */
	private static void read(ResultSet rs, Batch po) throws SQLException {
		po.setBatchNumber(rs.getLong(2));
		po.setBatchDate(rs.getDate(3));
		po.setYear(rs.getInt(4));
		po.setWeek(rs.getInt(5));
		po.setStatus(rs.getInt(6));
		po.setOrigin(rs.getInt(7));
		po.setCustomer(rs.getObject(8) != null ? new Customer(rs.getLong(8)) : null);
		po.setRoute(rs.getObject(9) != null ? new Route(rs.getLong(9)) : null);
		po.setBulkMasterBatch(rs.getObject(10) != null ? new Batch(rs.getLong(10)) : null);
		po.setSystemUserID(rs.getLong(11));
		po.setTimestamp(rs.getTimestamp(12));
	}

	@Override
	public List<Batch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// Selects only columns 1 to 12, so these batches get no color or day.
		return query("select BATCH_ID, BATCHNUMBER, BATCHDATE, YEAR, WEEK, STATUS, ORIGIN, CUSTOMER_ID, ROUTE_ID, BULKMASTERBATCH_ID, SYSTEMUSER_ID, TIMESTAMP from BATCH" + (where != null ? " where " + where : "") + " order by BATCH_ID", sc);
	}

	/** The rows of a select of all columns of BATCH (in the order of LOAD), the criteria bound when given. */
	private List<Batch> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Batch> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// The fixed params bind first; the criteria continue from the next index.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Batch po = new Batch(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	public List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, SelectionCriteria sc) throws ServerArchipelException {
		// The batches of the week (and the business unit's customers) with one of the statuses, for the touch screens.
		return batchesForTS(businessUnitID, year, week, possibleStatuses, sc, -1, false);
	}

	public List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException {
		List<DTOProductInBatch> result = new ArrayList<>();
		// Sums the in and out quantities per product, size and finishing method over all delivery
		// notes of the batch, a null quantity counting as 0: e.g. 3 scanned in and none counted
		// gives 3. The inner joins leave out lines without a size or finishing method.
		for (Object[] row : DbUtils.queryRows("select L.PRODUCT_ID, P.CODE, L.SIZEDEFINITION_ID, SD.CODE, L.FINISHINGMETHOD_ID, FM.CODE, "
				+ "sum(coalesce(L.QTYSCANNEDIN, 0) + coalesce(L.QTYCOUNTEDIN, 0)), sum(coalesce(L.QTYSCANNEDOUT, 0) + coalesce(L.QTYCOUNTEDOUT, 0)) "
				+ "from CLIENTDELIVERYNOTELINE L join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID "
				+ "join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = L.SIZEDEFINITION_ID "
				+ "join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = L.FINISHINGMETHOD_ID where CDN.BATCH_ID = ? "
				+ "group by L.PRODUCT_ID, P.CODE, L.SIZEDEFINITION_ID, SD.CODE, L.FINISHINGMETHOD_ID, FM.CODE order by P.CODE, SD.CODE, FM.CODE", batchID)) {
			// No value is null here, because of the inner joins and the coalesce inside each sum.
			result.add(new DTOProductInBatch(((Number) row[0]).longValue(), (String) row[1], ((Number) row[2]).longValue(), (String) row[3],
					((Number) row[4]).longValue(), (String) row[5], ((Number) row[6]).intValue(), ((Number) row[7]).intValue()));
		}
		return result;
	}

	public long getNextAvailableBatchNumber(boolean perWeek, int year, int week) throws ServerArchipelException {
		// Batch numbers run per week (perWeek) or per year.
		return DbUtils.queryLong(0, "select max(BATCHNUMBER) from BATCH where YEAR = ?" + (perWeek ? " and WEEK = ?" : ""),
				perWeek ? new Object[] { year, week } : new Object[] { year }) + 1;
	}

	public java.util.List<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException {
		// The open batches up to the given one (all open ones when batchID <= 0) whose cards are printed now: they go to status 1.
		List<Batch> batches = query(LOAD.replace("where BATCH_ID = ?", "where STATUS = 0 and (? <= 0 or BATCH_ID = ?) order by BATCHNUMBER"), null, batchID, batchID);
		for (Batch b : batches) {
			DbUtils.update("update BATCH set STATUS = 1 where BATCH_ID = ?", b.getID());
			b.setStatus(1);
		}
		return batches;
	}

	public int getCountDelNote(long batchID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE where BATCH_ID = ?", batchID);
	}

	public List<Batch> getAllBatchesForSortDeviceScan(long customerID) throws ServerArchipelException {
		// The batches of the customer that are not closed (status 4).
		return query(LOAD.replace("where BATCH_ID = ?", "where CUSTOMER_ID = ? and STATUS <> 4 order by BATCHNUMBER"), null, customerID);
	}

	public boolean isBatchClosed(long batchId) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select STATUS from BATCH where BATCH_ID = ?", batchId) == 4;
	}

	public boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, List<Integer> printCDN) throws ServerArchipelException {
		// Customers of the batch whose delivery note printing option is one of the given ones.
		if (printCDN == null || printCDN.isEmpty()) {
			return false;
		}
		List<Object> params = new ArrayList<>();
		// The batch ID binds first, then the options, matching the placeholders in order.
		params.add(batchID);
		params.addAll(printCDN);
		return DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE CDN join CUSTOMERRESIDENTIALSETTINGS CRS on CRS.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID "
				+ "where CDN.BATCH_ID = ? and CRS.PRINTCLIENTDELIVERYNOTE in (" + getParams(printCDN.size()) + ")", params.toArray()) > 0;
	}

	public List<Batch> getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		List<Batch> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Reads only ID, number and status; the other fields stay unset.
			stmt = Transaction.getConnection().prepareStatement("select BATCH_ID, BATCHNUMBER, STATUS from BATCH" + (where != null ? " where " + where : "") + " order by BATCHNUMBER");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Batch b = new Batch(rs.getLong(1));
				b.setBatchNumber(rs.getLong(2));
				b.setStatus(rs.getInt(3));
				result.add(b);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException {
		// Counts notes of the batch whose linked customer has PRINTCUSTOMERSTICKERS 'Y'; a note
		// whose customer has no settings row is not counted because of the inner join.
		return DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE CDN join CUSTOMERRESIDENTIALSETTINGS CRS on CRS.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID "
				+ "where CDN.BATCH_ID = ? and CRS.PRINTCUSTOMERSTICKERS = 'Y'", batchID) > 0;
	}

	public void loadExtraInfo(Batch batch) throws ServerArchipelException {
		// The number of delivery notes and the first delivery date of the batch.
		List<Object[]> rows = DbUtils.queryRows("select count(*), min(DELIVERYDATE) from CLIENTDELIVERYNOTE where BATCH_ID = ?", batch.getID());
		if (!rows.isEmpty()) {
			// count(*) always gives one row; with no notes the count is 0 and the date null.
			batch.setNumberOfDeliveryNotes(((Number) rows.get(0)[0]).intValue());
			batch.setFirstDeliveryDate((java.util.Date) rows.get(0)[1]);
		}
	}

	public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException {
		if (deliveryNoteIDs == null || deliveryNoteIDs.isEmpty()) {
			return false;
		}
		List<Object> params = new ArrayList<>();
		params.add(batchID);
		params.addAll(deliveryNoteIDs);
		// Same test as above, limited to the given delivery notes, so listed notes of another
		// batch are not counted.
		return DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE CDN join CUSTOMERRESIDENTIALSETTINGS CRS on CRS.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID "
				+ "where CDN.BATCH_ID = ? and CRS.PRINTCUSTOMERSTICKERS = 'Y' and CDN.CLIENTDELIVERYNOTE_ID in (" + getParams(deliveryNoteIDs.size()) + ")", params.toArray()) > 0;
	}

	public List<DTODelayedBatch> getDelayedPiecesForBatch(long batchID) throws ServerArchipelException {
		// The items of the batch that were scanned in but not out.
		List<DTODelayedBatch> result = new ArrayList<>();
		// Each scan row is joined through its in-scan line; a null out-scan line means the item
		// has not been scanned out, so an item appears once per such scan.
		for (Object[] row : DbUtils.queryRows("select URI.UNIQUERESIDENTIALITEM_ID, URI.PRIMARYID, C.CLIENT_ID, C.NAME, P.CODE, URI.LASTINSCANDATE "
				+ "from CLIENTDELIVERYNOTELINESCAN S join CLIENTDELIVERYNOTELINE L on L.CLIENTDELIVERYNOTELINE_ID = S.INSCANCLIENTDELIVERYNOTELINE_ID "
				+ "join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID "
				+ "join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = S.UNIQUERESIDENTIALITEM_ID join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID "
				+ "join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID where CDN.BATCH_ID = ? and S.OUTSCANCLIENTDELIVERYNOTELINE_ID is null order by C.NAME, URI.PRIMARYID", batchID)) {
			result.add(new DTODelayedBatch(((Number) row[0]).longValue(), (String) row[1], ((Number) row[2]).longValue(), (String) row[3], (String) row[4],
					(java.util.Date) row[5]));
		}
		return result;
	}

	public List<Batch> getAllBatchesForTS(long currentBusinessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, SelectionCriteria sc6, long customerID, boolean forSoilScanID) throws ServerArchipelException {
		// As above, for one customer (> 0); forSoilScanID only the batches that are still open (status 0 or 1).
		return batchesForTS(currentBusinessUnitID, year, week, possibleStatuses, sc6, customerID, forSoilScanID);
	}

	/**
	 * Builds the week's query from LOAD: the statuses, open-only and customer filters add to each
	 * other, and the business unit filter always applies but lets batches without a customer
	 * through. Values are collected in placeholder order: e.g. two statuses and a customer give
	 * year, week, s1, s2, customer, unit, so the criteria bind from index 7.
	 */
	private List<Batch> batchesForTS(long businessUnitID, int year, int week, List<Integer> possibleStatuses, SelectionCriteria sc, long customerID,
			boolean onlyOpen) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder(LOAD.replace("where BATCH_ID = ?", "where YEAR = ? and WEEK = ?"));
		params.add(year);
		params.add(week);
		if (possibleStatuses != null && !possibleStatuses.isEmpty()) {
			sql.append(" and STATUS in (").append(getParams(possibleStatuses.size())).append(")");
			params.addAll(possibleStatuses);
		}
		if (onlyOpen) {
			// Together with possibleStatuses this keeps only the statuses found in both sets.
			sql.append(" and STATUS in (0, 1)");
		}
		if (customerID > 0) {
			sql.append(" and CUSTOMER_ID = ?");
			params.add(customerID);
		}
		// The unit's value is added after the customer's because its placeholder comes later in
		// the SQL.
		sql.append(" and (CUSTOMER_ID is null or CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMER where DEFAULTBUSINESSUNIT_ID = ?))");
		params.add(businessUnitID);
		if (where != null) {
			sql.append(" and ").append(where);
		}
		sql.append(" order by BATCHNUMBER");
		return query(sql.toString(), sc, params.toArray());
	}
}
