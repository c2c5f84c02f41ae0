/*
 * Maps AR transaction detail objects to and from rows of ARTRANSACTIONDETAIL, using SQL strings
 * set once in the constructor. Reads go through getCollectionWhere or loadInfo. Both hand the row
 * to readDataIntoObject, which reads from column 2 on, after the ID. Writes go through create and
 * store, which share createOrStore. Every access is by position, so the column order in
 * TABLE_FIELDS, the read order and the bind order must stay in step. Each write stamps the row and
 * the object with the user ID and one shared timestamp.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists ARTransactionDetail objects in ARTRANSACTIONDETAIL.
 */
@Repository
public class PDARTransactionDetail extends PersistenceDelegate<ARTransactionDetail> {

	public PDARTransactionDetail() {
		TABLENAME = "ARTRANSACTIONDETAIL";
		TABLENAME_ID = "ARTRANSACTIONDETAIL_ID";
		TABLE_FIELDS = "ARTRANSACTIONDETAIL_ID, ARTRANSACTION_ID, TURNOVERGROUP_ID, BUSINESSUNIT_ID, AMOUNT, AMOUNTINPLANTCURRENCY, SYSTEMUSER_ID, TIMESTAMP";
		// The eight markers line up with the eight columns of TABLE_FIELDS, so createOrStore binds
		// the ID first for this statement.
		CREATE = "insert into ARTRANSACTIONDETAIL (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		// Here the ID is the last marker, after the seven data columns, so on update createOrStore
		// binds it at the end.
		STORE = "update ARTRANSACTIONDETAIL set ARTRANSACTION_ID = ?, TURNOVERGROUP_ID = ?, BUSINESSUNIT_ID = ?, AMOUNT = ?, AMOUNTINPLANTCURRENCY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTIONDETAIL_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ARTRANSACTIONDETAIL where ARTRANSACTIONDETAIL_ID = ?";
		REMOVE = "delete from ARTRANSACTIONDETAIL where ARTRANSACTIONDETAIL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONDETAIL where ARTRANSACTIONDETAIL_ID = ? for update";
	}

	@Override
	public List<ARTransactionDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria mean no filter. A blank where clause is treated as none, so no bare "
		// where " is appended.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<ARTransactionDetail> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ARTransactionDetail> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from ARTRANSACTIONDETAIL" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ARTRANSACTIONDETAIL_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit values take precedence, and when any are passed the criteria are not bound
			// at all; the markers in sqlWhere must then match the values in order.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ARTransactionDetail obj = new ARTransactionDetail(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle; should that return, the rows read
			// so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionDetail obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setArtransaction(rs.wasNull() ? null : new ARTransaction(refID)); }
		{ long refID = rs.getLong(idx++); obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(refID)); }
		{ long refID = rs.getLong(idx++); obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(refID)); }
		// The references above become null on a SQL NULL and are otherwise built from the ID
		// alone. The amounts get no such check: getDouble yields 0.0 for NULL.
		obj.setAmount(rs.getDouble(idx++));
		obj.setAmountInPlantCurrency(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 2, this returns 9, the index after the timestamp.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionDetail obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransactionDetail obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row ends in an SQLException with vendor code 1403 rather than a
				// half-filled object.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, ARTransactionDetail obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A positive ID set by the caller is kept; only zero or negative IDs draw the next one
			// from getTableNextID.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ARTRANSACTIONDETAIL"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// A null reference is written as NUMERIC NULL, so the column stays empty.
		if (obj.getArtransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getArtransaction().getID());
		}
		if (obj.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTurnoverGroup().getID());
		}
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getBusinessUnit().getID());
		}
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setDouble(idx++, obj.getAmountInPlantCurrency());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		// Create binds ID 1, references 2–4, amounts 5–6, user 7 and timestamp 8. Store binds
		// references 1–3, amounts 4–5, user 6 and timestamp 7, and the ID lands here at 8.
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row is reported like a failed load; an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object takes the audit values only after the statement succeeds, so a failed write
		// leaves them unchanged.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, ARTransactionDetail obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ARTransactionDetail obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown names, and the audit fields, give null. A null name throws NullPointerException
		// from the string switch.
		switch (property) {
			case "ID": return "ARTRANSACTIONDETAIL_ID";
			case "artransaction": return "ARTRANSACTION_ID";
			case "turnoverGroup": return "TURNOVERGROUP_ID";
			case "businessUnit": return "BUSINESSUNIT_ID";
			case "amount": return "AMOUNT";
			case "amountInPlantCurrency": return "AMOUNTINPLANTCURRENCY";
			default: return null;
		}
	}

}
