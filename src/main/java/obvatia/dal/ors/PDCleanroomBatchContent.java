/*
 * Reads and writes the rows that tie scanned unique items to a cleanroom batch, and answers
 * batch-level queries about them. The base class runs the SQL set in the constructor and passes
 * its statements to create, store and loadInfo, which share bindColumns and readColumns and so
 * follow the column order of SELECT. The other methods run their own SQL through DbUtils and
 * mostly fill DTOCleanroomBatchDetails rows, whose scanIn value also picks the table in
 * updateCleanCountsForCleanroomBatch.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link CleanroomBatchContent} objects (table CLEANROOMBATCHCONTENT).
 */
@Repository
public class PDCleanroomBatchContent extends PersistenceDelegate<CleanroomBatchContent> {

	/**
	 * Column 1 is the ID and the other eight follow the order that bindColumns binds and
	 * readColumns reads, so a new column must be added to the insert, the update and both helpers.
	 */
	private static final String SELECT = "select CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, CLEANROOMBATCHCUSTOMER_ID, UNIQUEITEM_ID, STERILIZATIONRUN_ID, OUTSCANNED, STERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHCONTENT";

	public PDCleanroomBatchContent() {
		TABLENAME = "CLEANROOMBATCHCONTENT";
		TABLENAME_ID = "CLEANROOMBATCHCONTENT_ID";
		LOAD = SELECT + " where CLEANROOMBATCHCONTENT_ID = ?";
		CREATE = "insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, CLEANROOMBATCHCUSTOMER_ID, UNIQUEITEM_ID, STERILIZATIONRUN_ID, OUTSCANNED, STERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		// The ID comes last here, so store binds the eight columns at 1 to 8 and the ID at the 9
		// that bindColumns returns; create binds the ID at 1 and the columns at 2 to 9.
		STORE = "update CLEANROOMBATCHCONTENT set CLEANROOMBATCH_ID = ?, CLEANROOMBATCHCUSTOMER_ID = ?, UNIQUEITEM_ID = ?, STERILIZATIONRUN_ID = ?, OUTSCANNED = ?, STERILIZATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHCONTENT_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, CleanroomBatchContent obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(obj.getCleanroomBatch()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCleanroomBatchCustomer()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getUniqueItem()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSterilizationRun()), Types.NUMERIC);
		// Stored as "Y" or "N"; readColumns and existsOutscanRecordForCurrentBatch both test for
		// "Y".
		stmt.setString(idx++, obj.isOutscanned() ? "Y" : "N");
		stmt.setDate(idx++, obj.getSterilizationDate());
		stmt.setLong(idx++, sysUserID);
		// Taken from the server clock at bind time and not written back to the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, CleanroomBatchContent obj) throws SQLException {
		// Starts at 2 because column 1, the ID, is read by select or is already known to loadInfo.
		int idx = 2;
		long cleanroomBatchID = rs.getLong(idx++);
		// getLong gives 0 for SQL NULL, so wasNull decides whether the reference is set; on NULL
		// it stays unset.
		if (!rs.wasNull()) {
			obj.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
		}
		long cleanroomBatchCustomerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cleanroomBatchCustomerID));
		}
		long uniqueItemID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setUniqueItem(new UniqueItemNonPool(uniqueItemID));
		}
		long sterilizationRunID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSterilizationRun(new SterilizationRun(sterilizationRunID));
		}
		obj.setOutscanned("Y".equals(rs.getString(idx++)));
		obj.setSterilizationDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchContent obj, long sysUserID) throws Exception {
		// The ID is taken from the table before the insert, set on the object and also returned.
		long id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCONTENT");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchContent obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A store that matches no row becomes an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchContent obj) throws Exception {
		// Only the result set is closed here; the statement belongs to the caller.
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("CLEANROOMBATCHCONTENT " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the CLEANROOMBATCH property maps to a column; any other name gives null.
		switch (property) {
			case "CLEANROOMBATCH": return "CLEANROOMBATCH_ID";
			default: return null;
		}
	}

	@Override
	public List<CleanroomBatchContent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// With no where clause the criteria are not passed, so select binds nothing; results are
		// ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CLEANROOMBATCHCONTENT_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<CleanroomBatchContent> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatchContent> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				// Criteria are bound first and extra parameters from position 1; the callers here
				// use one or the other.
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanroomBatchContent obj = new CleanroomBatchContent(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle; the finally block still closes
			// the result set and statement, while the Transaction's connection stays open.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Links the content row of the DTO in the batch to the sterilization run. */
	public void updateSterilizationRunForCleanroomBatchContent(long sterilizationRunID, long cleanroomBatchID, DTOCleanroomBatchDetails dto) throws ServerArchipelException {
		// The batch ID in the where clause means a DTO from another batch updates nothing, without
		// error.
		DbUtils.update("update CLEANROOMBATCHCONTENT set STERILIZATIONRUN_ID = ? where CLEANROOMBATCH_ID = ? and CLEANROOMBATCHCONTENT_ID = ?", sterilizationRunID,
				cleanroomBatchID, dto.getID());
	}

	/** Marks the rows of the DTOs in the batch (content rows when scanned in, count rows when counted) as clean or not, with the run when given (above 0). */
	public void updateCleanCountsForCleanroomBatch(long cleanroomBatchID, List<DTOCleanroomBatchDetails> dtos, boolean clean, long sterilizationRunID)
			throws ServerArchipelException {
		for (DTOCleanroomBatchDetails dto : dtos) {
			// scanIn above 0 marks a scanned content row and 0 a count row, as
			// getCleanroomBatchViewContents sets it; the ID column is the table name plus "_ID".
			String table = dto.getScanIn() > 0 ? "CLEANROOMBATCHCONTENT" : "CLEANROOMBATCHCOUNTCONTENT";
			// nvl keeps the current run when null is bound: with a run ID of 0 only CLEAN changes,
			// with 42 the row is also linked to run 42.
			DbUtils.update("update " + table + " set CLEAN = ?, STERILIZATIONRUN_ID = nvl(?, STERILIZATIONRUN_ID) where " + table + "_ID = ?", clean ? "Y" : "N",
					sterilizationRunID > 0 ? sterilizationRunID : null, dto.getID());
		}
	}

	/** The primary IDs of the batch's unique items. */
	public List<String> getUniqueItemsForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		// No distinct, so an item with two rows in the batch is listed twice.
		for (Object[] row : DbUtils.queryRows("select UI.PRIMARYID from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID"
				+ " and CBC.CLEANROOMBATCH_ID = ? order by UI.PRIMARYID", cleanroomBatchID)) {
			result.add((String) row[0]);
		}
		return result;
	}

	/** The run of the DTO's content row in the batch, or null. */
	public SterilizationRun getSterilizationRunForCleanroomBatchContent(long cleanroomBatchID, DTOCleanroomBatchDetails dto) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1, "select STERILIZATIONRUN_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and CLEANROOMBATCHCONTENT_ID = ?",
				cleanroomBatchID, dto.getID());
		// Only an ID above 0 gives a run; the -1 fallback and 0 both give null.
		return id > 0 ? new SterilizationRun(id) : null;
	}

	/** Moves the content rows of the old batch customer to the new one. */
	public void updateCleanroomBatchCustomer(long oldCleanroomBatchCustomerID, long newCleanroomBatchCustomerID) throws ServerArchipelException {
		// Moves every content row of the old customer, whatever its batch.
		DbUtils.update("update CLEANROOMBATCHCONTENT set CLEANROOMBATCHCUSTOMER_ID = ? where CLEANROOMBATCHCUSTOMER_ID = ?", newCleanroomBatchCustomerID,
				oldCleanroomBatchCustomerID);
	}

	/** Sets the sterilization date of the batch's content rows. */
	public void updateContentSterilizationDateForBatch(Date sterilizationDate, long cleanroomBatchID) throws ServerArchipelException {
		DbUtils.update("update CLEANROOMBATCHCONTENT set STERILIZATIONDATE = ? where CLEANROOMBATCH_ID = ?", sterilizationDate, cleanroomBatchID);
	}

	/**
	 * Rows hold ID, code, scanIn and countIn in that order; the two counts are narrowed to int.
	 */
	private static DTOCleanroomBatchDetails details(Object[] row) {
		DTOCleanroomBatchDetails dto = new DTOCleanroomBatchDetails(DbUtils.asLong(row[0]));
		dto.setIdCode((String) row[1]);
		dto.setScanIn((int) DbUtils.asLong(row[2]));
		dto.setCountIn((int) DbUtils.asLong(row[3]));
		return dto;
	}

	private List<DTOCleanroomBatchDetails> detailsOf(String sql, Object... params) throws ServerArchipelException {
		List<DTOCleanroomBatchDetails> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows(sql, params)) {
			result.add(details(row));
		}
		return result;
	}

	/** The scanned-in items of the product in the batch (the product's count as countIn), as one row, or null. */
	public DTOCleanroomBatchDetails getCleanroomBatchScannedDetails(long cleanroomBatchID, long outscannedIn, long productID) throws ServerArchipelException {
		// Filtering on one product and grouping by its code gives at most one row, with the lowest
		// content ID; the item count lands in scanIn, so three scanned items give scanIn 3 and
		// countIn 0.
		List<DTOCleanroomBatchDetails> rows = detailsOf("select min(CBC.CLEANROOMBATCHCONTENT_ID), P.CODE, count(*), 0 from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI, PRODUCT P"
				+ " where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID and P.PRODUCT_ID = UI.PRODUCT_ID and CBC.CLEANROOMBATCH_ID = ? and UI.PRODUCT_ID = ? group by P.CODE",
				cleanroomBatchID, productID);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The content rows of the batch (their items' primary IDs), each scanned in once. */
	public List<DTOCleanroomBatchDetails> getCleanroomBatchDetails(long cleanroomBatchID, long outscannedOut) throws ServerArchipelException {
		// Each row counts as one scanned item: scanIn 1, countIn 0.
		return detailsOf("select CBC.CLEANROOMBATCHCONTENT_ID, UI.PRIMARYID, 1, 0 from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID"
				+ " and CBC.CLEANROOMBATCH_ID = ? order by UI.PRIMARYID", cleanroomBatchID);
	}

	/** The scanned rows and the counted rows of the batch (only the clean ones when asked). */
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewContents(long cleanroomBatchID, boolean clean) throws ServerArchipelException {
		// Scanned rows come first with the item's primary ID, scanIn 1 and countIn 0; count rows
		// follow, joined to the batch through their batch customer, with the product code, scanIn
		// 0 and QUANTITY as countIn.
		List<DTOCleanroomBatchDetails> result = detailsOf("select CBC.CLEANROOMBATCHCONTENT_ID, UI.PRIMARYID, 1, 0 from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI"
				+ " where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID and CBC.CLEANROOMBATCH_ID = ?" + (clean ? " and CBC.CLEAN = 'Y'" : ""), cleanroomBatchID);
		result.addAll(detailsOf("select CBCC.CLEANROOMBATCHCOUNTCONTENT_ID, P.CODE, 0, CBCC.QUANTITY from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCU, PRODUCT P"
				+ " where CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID and P.PRODUCT_ID = CBCC.PRODUCT_LINK_ID and CBCU.CLEANROOMBATCH_ID = ?"
				+ (clean ? " and CBCC.CLEAN = 'Y'" : ""), cleanroomBatchID));
		return result;
	}

	/** Per product of the batch: the number scanned in and the quantity counted. */
	public List<DTOCleanroomBatchDetails> getCleanroomBatchSummary(long cleanroomBatchID) throws ServerArchipelException {
		// The row ID is the PRODUCT_ID, and the batch ID is bound once per placeholder. For each
		// product scanned or counted in the batch, two scanned items and count rows of 5 and 3
		// give scanIn 2 and countIn 8; nvl makes countIn 0 when nothing is counted.
		return detailsOf("select P.PRODUCT_ID, P.CODE, (select count(*) from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID"
				+ " and CBC.CLEANROOMBATCH_ID = ? and UI.PRODUCT_ID = P.PRODUCT_ID), (select nvl(sum(CBCC.QUANTITY), 0) from CLEANROOMBATCHCOUNTCONTENT CBCC,"
				+ " CLEANROOMBATCHCUSTOMER CBCU where CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID and CBCU.CLEANROOMBATCH_ID = ?"
				+ " and CBCC.PRODUCT_LINK_ID = P.PRODUCT_ID) from PRODUCT P where P.PRODUCT_ID in (select UI.PRODUCT_ID from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI"
				+ " where UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID and CBC.CLEANROOMBATCH_ID = ? union select CBCC.PRODUCT_LINK_ID from CLEANROOMBATCHCOUNTCONTENT CBCC,"
				+ " CLEANROOMBATCHCUSTOMER CBCU where CBCU.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID and CBCU.CLEANROOMBATCH_ID = ?) order by P.CODE",
				cleanroomBatchID, cleanroomBatchID, cleanroomBatchID, cleanroomBatchID);
	}

	/** The number of content rows of the batch. */
	public int countBatchContent(CleanroomBatch batch) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ?", batch.getID());
	}

	/** Whether the item is scanned out of the batch. */
	public boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException {
		// True when any row of the item in the batch has OUTSCANNED 'Y'.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and UNIQUEITEM_ID = ? and OUTSCANNED = 'Y'",
				cleanroomBatchID, uniqueItemID) > 0;
	}
}
