/*
 * Stores and loads MULTIREADSCANBATCH rows and runs the PACK_MULTIREAD database functions that
 * work on a batch. The base class hands the CREATE, STORE and LOAD statements set in the
 * constructor to create, store and loadInfo. Those three share bind and read, so the column order
 * of FIELDS is kept in one place. getCollection and query turn selected rows into batch objects
 * whose references hold ids only. The do... methods all go through callMultiRead, which binds
 * their values after the function's result and returns that result.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.DbUtils;
import obvatia.rest.client.dtos.scan.MultireadUniqueBundleContentDTO;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Map;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for MULTIREADSCANBATCH: a batch of RFID reads (in sub-batches) of a workstation, for a packing note, cart or OR pack. */
@Repository
public class PDMultiReadScanBatch extends PersistenceDelegate<MultiReadScanBatch> {

	/**
	 * bind writes and read reads the values in this column order, so a column that is added or
	 * moved must change all three together.
	 */
	static final String FIELDS = "BUSINESSUNIT_ID, CART_ID, PACKINGNOTE_ID, UNIQUEORPACK_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDMultiReadScanBatch() {
		// The eight placeholders are the id plus the seven columns of FIELDS, so this count must
		// follow FIELDS.
		CREATE = "insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, " + FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update MULTIREADSCANBATCH set BUSINESSUNIT_ID = ?, CART_ID = ?, PACKINGNOTE_ID = ?, UNIQUEORPACK_ID = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MULTIREADSCANBATCH_ID = ?";
		LOAD = "select MULTIREADSCANBATCH_ID, " + FIELDS + " from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?";
		REMOVE = "delete from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatch po, long sysUserID) throws Exception {
		// The new id is taken before the insert and set on the object only after executeUpdate
		// returns, so a failing insert leaves the object's id as it was.
		long id = getTableNextID(Transaction.getConnection(), "MULTIREADSCANBATCH");
		stmt.setLong(1, id);
		// Index 1 holds the id, so the fields start at 2 and bind fills indexes 2 to 8.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadScanBatch po, long sysUserID) throws Exception {
		// bind starts at 1 here and returns the index after the last field, 8, which is the
		// placeholder of the where clause's id.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update that matches no row throws an SQLException with vendor code 1403 instead of
		// passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the seven FIELDS values from idx on and returns the next free index. SYSTEMUSER_ID
	 * gets the caller's user and TIMESTAMP the JVM's current local time, not values held by the
	 * object, so every create and store overwrites them.
	 */
	private static int bind(PreparedStatement stmt, int idx, MultiReadScanBatch po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getCart()));
		stmt.setObject(idx++, DbUtils.idOf(po.getPackingNote()));
		stmt.setObject(idx++, DbUtils.idOf(po.getUniqueORPack()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWorkstation()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, MultiReadScanBatch po) throws SQLException {
		// getLong gives 0 for an SQL NULL, so each reference is checked with wasNull right after
		// its read; without the check a missing reference would become an object with id 0. The
		// referenced objects are built from their ids alone.
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long cartID = rs.getLong(idx++);
		po.setCart(rs.wasNull() ? null : new Cart(cartID));
		long packingNoteID = rs.getLong(idx++);
		po.setPackingNote(rs.wasNull() ? null : new PackingNote(packingNoteID));
		long uniqueORPackID = rs.getLong(idx++);
		po.setUniqueORPack(rs.wasNull() ? null : new UniqueORPack(uniqueORPackID));
		long workstationID = rs.getLong(idx++);
		po.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatch po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// Column 1 of LOAD is the id the object already holds, so read starts at column 2. A
			// missing row throws with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<MultiReadScanBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no condition getSQLWhere gives null and the select has no where clause, so every
		// batch comes back, ordered by id.
		String where = getSQLWhere(sc);
		return query("select MULTIREADSCANBATCH_ID, " + FIELDS + " from MULTIREADSCANBATCH" + (where == null ? "" : " where " + where) + " order by MULTIREADSCANBATCH_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<MultiReadScanBatch> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<MultiReadScanBatch> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Each criteria condition is taken to use one placeholder, so the extra params start
			// after them: with two conditions, the first param binds at index 3.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the id that builds the object, and the rest is read from column 2
				// on, so every SQL passed in must select the id first and then FIELDS in that
				// order.
				MultiReadScanBatch po = new MultiReadScanBatch(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The virtual number of the batch (the number of the virtual bundle it made), 0 when it has none. */
	public int getVirtualNumber(long multiReadScanBatchID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select VIRTUALNUMBER from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?", multiReadScanBatchID);
	}

	/** The unique bundle that the batch assembled, -1 when it has none. */
	public long getUniqueBundle(long multiReadScanBatchID) throws ServerArchipelException {
		return DbUtils.queryLong(-1L, "select UNIQUEBUNDLE_ID from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?", multiReadScanBatchID);
	}

	/**
	 * Runs a function of the database package PACK_MULTIREAD, which processes the batch's reads
	 * (scans, rejects with their exception reasons, bundles): the values are bound in order, the
	 * function's result is returned.
	 */
	private long callMultiRead(String function, Object... params) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			// The result is the first placeholder, registered as NUMERIC, so the values bind from
			// index 2 on: a call with two values binds them at 2 and 3.
			stmt = Transaction.getConnection().prepareCall("{? = call PACK_MULTIREAD." + function + "(" + getParams(params.length) + ")}");
			stmt.registerOutParameter(1, Types.NUMERIC);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 2, params[i]);
			}
			stmt.execute();
			return stmt.getLong(1);
		} catch (Exception e) {
			// A failure goes to ExceptionHandlerServer; if that returns, the result is -1.
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The extra parameters of a procedure as one text: KEY=VALUE pairs separated by ';'. */
	private static String asText(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// The ';' goes before every pair but the first, so {A=1, B=2} gives "A=1;B=2" in
				// the map's iteration order. A null or empty map gives an empty text.
				sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return sb.toString();
	}

	/** Processes the sub-batch for the dialog's screen type with the operation on its ID codes; the procedure's result code. */
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
		// The params map goes to the function as the single text built by asText, and the
		// function's NUMERIC result is cast down to int.
		return (int) callMultiRead("DOMULTIREADPROCEDURE", screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, asText(params));
	}

	/** Processes a sub-batch that an unattended reader sent; the procedure's result code. */
	public int doMultiReadProcedureUnattended(long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException {
		return (int) callMultiRead("DOMULTIREADPROCEDUREUNATTENDED", multiReadScanBatchID, subBatchNumber);
	}

	/** Makes the bundle of the selected content row (product, size, finishing method) the primary one of the batch. */
	public int doMultiReadProcedureMakePrimary(long multiReadScanBatchID, MultireadUniqueBundleContentDTO content) throws ServerArchipelException {
		// After the batch id, the content row's bundle, product, size and finishing method are
		// passed as separate values, in this order.
		return (int) callMultiRead("DOMULTIREADPROCEDUREMAKEPRIMARY", multiReadScanBatchID, content.getUniqueBundleID(), content.getProductID(), content.getSizeDefinitionID(),
				content.getFinishingMethodID());
	}

	/** Checks the stacks of the batch against the stack size; the procedure's result. */
	public long doStackCheckProcessing(long multiReadScanBatchID, int stackSize, int result) throws ServerArchipelException {
		// This method returns the function's result as a long, without the cast to int that the
		// other do... methods apply.
		return callMultiRead("DOSTACKCHECKPROCESSING", multiReadScanBatchID, stackSize, result);
	}

	/** Completes the outscan of the bundles of the batch. */
	public int doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException {
		return (int) callMultiRead("DOCOMPLETEBUNDLEOUTSCAN", multiReadScanBatchID);
	}

	/** Completes the receive scan of the bundles of the batch. */
	public int doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException {
		return (int) callMultiRead("DOCOMPLETEBUNDLERECEIVESCAN", multiReadScanBatchID);
	}

	/** Runs the up phase (after the reads) of the batch. */
	public int doUpPhaseProcessing(long multiReadScanBatchID) throws ServerArchipelException {
		return (int) callMultiRead("DOUPPHASEPROCESSING", multiReadScanBatchID);
	}
}
