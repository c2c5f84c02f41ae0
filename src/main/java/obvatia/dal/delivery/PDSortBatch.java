/*
 * Maps sort batch objects to SORTBATCH rows and runs the batch queries and bulk updates built on
 * them. The inherited persistence flow uses the statements set in the constructor: create and
 * store bind the FIELDS columns through bindFields, and loadInfo fills the object through read,
 * all by position. The other methods each open their own statement on the transaction's
 * connection, pass any failure to ExceptionHandlerServer and close what they opened in finally.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the sort batches (table SORTBATCH); their garments are the rows of
 * SORTBATCHCONTENTS (SORTBATCH_ID, WEARER_ID, ROUTESTOP_ID). A batch is closed with status 2.
 */
@Repository
public class PDSortBatch extends PersistenceDelegate<SortBatch> {

	/**
	 * Column order shared by CREATE, LOAD and the collection select; bindFields and read depend on
	 * it by position, so a column added here must be added at the same place in both.
	 */
	private static final String FIELDS = "SORTBATCH_ID, BATCHNUMBER, BATCHDATE, STATUS, EXPORTTIME, NUMBEROFGARMENTSINSCAN, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDSortBatch() {
		CREATE = "insert into SORTBATCH (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SORTBATCH set BATCHNUMBER = ?, BATCHDATE = ?, STATUS = ?, EXPORTTIME = ?, NUMBEROFGARMENTSINSCAN = ?, PLANT_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCH_ID = ?";
		LOAD = "select " + FIELDS + " from SORTBATCH where SORTBATCH_ID = ?";
		REMOVE = "delete from SORTBATCH where SORTBATCH_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SortBatch po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID before the insert, and the object receives it only
		// after executeUpdate returns.
		long id = getTableNextID(Transaction.getConnection(), "SORTBATCH");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SortBatch po, long sysUserID) throws Exception {
		// bindFields fills parameters 1 to 8 and returns 9, the position of SORTBATCH_ID in the
		// where clause.
		int index = bindFields(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// No row updated means the ID does not exist, and this is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eight columns after SORTBATCH_ID starting at index and returns the next index. A
	 * missing plant binds SQL NULL, and SYSTEMUSER_ID and TIMESTAMP come from the caller's user
	 * and the current server time rather than from the object.
	 */
	private int bindFields(PreparedStatement stmt, int index, SortBatch po, long sysUserID) throws SQLException {
		stmt.setLong(index++, po.getBatchNumber());
		stmt.setDate(index++, po.getBatchDate());
		stmt.setInt(index++, po.getStatus());
		stmt.setTimestamp(index++, po.getExportTime());
		stmt.setLong(index++, po.getNumberOfGarmentsInscan());
		if (po.getPlant() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, po.getPlant().getID());
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatch po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads one row in FIELDS order. getLong returns 0 for SQL NULL, so a NULL or zero PLANT_ID
	 * both leave the plant null, which matches the NULL that bindFields writes for a missing
	 * plant.
	 */
	private void read(ResultSet rs, SortBatch po) throws SQLException {
		po.setID(rs.getLong(1));
		po.setBatchNumber(rs.getLong(2));
		po.setBatchDate(rs.getDate(3));
		po.setStatus(rs.getInt(4));
		po.setExportTime(rs.getTimestamp(5));
		po.setNumberOfGarmentsInscan(rs.getLong(6));
		long plantID = rs.getLong(7);
		po.setPlant(plantID == 0 ? null : new Plant(plantID));
		po.setSystemUserID(rs.getLong(8));
		po.setTimestamp(rs.getTimestamp(9));
	}

	@Override
	public List<SortBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<SortBatch> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from SORTBATCH order by BATCHNUMBER, SORTBATCH_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				SortBatch sb = new SortBatch();
				read(rs, sb);
				result.add(sb);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The batches (sort batches or their IDs) count as not exported again: their export time is cleared. */
	public void resetSortBatchExportFlag(List batches) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"update SORTBATCH set EXPORTTIME = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCH_ID = ?");
			// Each element is either a persistent object, whose ID is used, or a Number. Anything
			// else fails the cast, and the exception goes to ExceptionHandlerServer after the
			// earlier rows have already been updated. Every row gets the session user and a fresh
			// timestamp.
			for (Object batch : batches) {
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(3, batch instanceof PersistentObject ? ((PersistentObject) batch).getID() : ((Number) batch).longValue());
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Whether garments of the route stop lie in a closed batch of the sort batch definition. */
	public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException {
		// The selected values are fixed, and only whether a row exists matters. One closed batch
		// holding garments of this route stop under this definition is enough to return true.
		return !query("select 1, 0 from SORTBATCHCONTENTS SBC join SORTBATCH SB on SB.SORTBATCH_ID = SBC.SORTBATCH_ID "
				+ "where SBC.ROUTESTOP_ID = ? and SBC.SORTBATCHDEFINITION_ID = ? and SB.STATUS = 2", routeStopID, sortBatchDefinitionID).isEmpty();
	}

	/** Per wearer of the batch (id) its number of garments (number). */
	public List<DTONumber> getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException {
		return query("select SBC.WEARER_ID, count(*) from SORTBATCHCONTENTS SBC where SBC.SORTBATCH_ID = ? "
				+ "group by SBC.WEARER_ID order by SBC.WEARER_ID", sortBatchID);
	}

	/**
	 * Binds the values as longs from parameter 1 in order and wraps the first two columns of each
	 * row in a DTONumber. If the handler does not rethrow, the rows read before a failure are
	 * returned.
	 */
	private List<DTONumber> query(String sql, long... values) throws ServerArchipelException {
		List<DTONumber> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setLong(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The plant's sort batch preparation: its open batches (status 0) of days before today are closed for sorting (status 1). */
	public void runSortBatchPreparation(long plantID) throws ServerArchipelException {
		// nvl makes a batch without a status count as open. BATCHDATE must be before today's date,
		// so a batch dated today stays open and one dated yesterday moves to status 1.
		DbUtils.update("update SORTBATCH set STATUS = 1 where PLANT_ID = ? and nvl(STATUS, 0) = 0 and BATCHDATE < ?", plantID, new java.sql.Date(System.currentTimeMillis()));
	}
}
