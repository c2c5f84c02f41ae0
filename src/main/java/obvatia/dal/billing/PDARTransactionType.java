/*
 * Maps AR transaction types to rows of ARTRANSACTIONTYPE and offers lookups by side (D or C) and
 * type number. The SQL is set up in the constructor, rows are read by position in
 * readDataIntoObject, and create and store bind by position through createOrStore. The lookups
 * build SelectionCriteria or a literal where clause, and all of them end in getCollectionWhere.
 * That method orders by ID, so when several rows match, the single-row lookups return the lowest
 * ID. The DEFAULTTYPE flag is stored as "Y" or "N" and read back as a boolean.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.ARTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists ARTransactionType objects in ARTRANSACTIONTYPE.
 */
@Repository
public class PDARTransactionType extends PersistenceDelegate<ARTransactionType> {

	public PDARTransactionType() {
		TABLENAME = "ARTRANSACTIONTYPE";
		TABLENAME_ID = "ARTRANSACTIONTYPE_ID";
		TABLE_FIELDS = "ARTRANSACTIONTYPE_ID, CODE, DESCRIPTION, DEBITCREDIT, TYPENUMBER, DEFAULTTYPE, SYSTEMUSER_ID, TIMESTAMP";
		// Create binds the ID at 1 and the timestamp at 8. Store binds the seven data columns
		// first and the ID last, at 8.
		CREATE = "insert into ARTRANSACTIONTYPE (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update ARTRANSACTIONTYPE set CODE = ?, DESCRIPTION = ?, DEBITCREDIT = ?, TYPENUMBER = ?, DEFAULTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTIONTYPE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ?";
		REMOVE = "delete from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ? for update";
	}

	@Override
	public List<ARTransactionType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<ARTransactionType> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<ARTransactionType> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID makes the lookups below deterministic: with duplicates, the lowest ID
			// comes first.
			String sql = "select " + TABLE_FIELDS + " from ARTRANSACTIONTYPE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ARTRANSACTIONTYPE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The criteria supply the values for the markers in sqlWhere; with no where clause,
			// nothing is bound.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ARTransactionType obj = new ARTransactionType(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionType obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setDebitCredit(rs.getString(idx++));
		// A NULL type number reads as 0, since getInt yields 0 then.
		obj.setTypeNumber(rs.getInt(idx++));
		// Only "Y" reads as true. "N", any other text and NULL all read as false.
		obj.setDefaultType("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionType obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransactionType obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row ends in an SQLException with vendor code 1403 instead of leaving
				// the object unfilled.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, ARTransactionType obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A positive ID set by the caller is kept; only zero or negative IDs draw the next one
			// from the table.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ARTRANSACTIONTYPE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getDebitCredit());
		stmt.setInt(idx++, obj.getTypeNumber());
		// Written as "Y" or "N", the pair that readDataIntoObject decodes.
		stmt.setString(idx++, obj.isDefaultType() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// One timestamp goes to both the row and the object, so the two match exactly.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that finds no row for the ID is an error; an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, ARTransactionType obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ARTransactionType obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties, including the audit fields, give null. A null name throws
		// NullPointerException from the string switch.
		switch (property) {
			case "ID": return "ARTRANSACTIONTYPE_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "debitCredit": return "DEBITCREDIT";
			case "typeNumber": return "TYPENUMBER";
			case "defaultType": return "DEFAULTTYPE";
			default: return null;
		}
	}

	/** The transaction type with the number on the debit ("D") or credit ("C") side, or null. */
	public ARTransactionType getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Both conditions must hold. When more than one type matches, the one with the lowest ID
		// is returned.
		sc.addCondition("DEBITCREDIT", 1, debitCredit, 9);
		sc.addCondition("TYPENUMBER", 1, typeNumber, 9);
		List<ARTransactionType> found = getCollection(sc);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The ID of the transaction type with the number on the side, -1 when there is none. */
	public long getARTransactionTypeID(String debitCredit, int typeNumber) throws ServerArchipelException {
		ARTransactionType type = getARTransactionType(debitCredit, typeNumber);
		// -1 stands for not found, so callers must test for it before using the value as an ID.
		return type == null ? -1 : type.getID();
	}

	/** The number of the default transaction type, 0 when none is marked default. */
	public int getDefaultTypeNumber() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("DEFAULTTYPE", 1, Boolean.TRUE, 9);
		List<ARTransactionType> found = getCollection(sc);
		// If several types are marked default, the one with the lowest ID decides the number.
		return found.isEmpty() ? 0 : found.get(0).getTypeNumber();
	}

	private List<ARTransactionType> rowsWhere(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Adds one condition per value, in the order of the ? markers in where, so callers must
		// pass the values in that order.
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}


	/** The transaction type of the usage (type number) and side (D/C), another than the excluded one; or null. */
	public ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludingTypeID) throws ServerArchipelException {
		// For usage 2, side "C" and excluded ID 7, this finds the types with TYPENUMBER 2 and
		// DEBITCREDIT "C" other than ID 7, and returns the one with the lowest ID.
		List<ARTransactionType> found = rowsWhere("TYPENUMBER = ? and DEBITCREDIT = ? and ARTRANSACTIONTYPE_ID <> ?", usage, debitCredit, excludingTypeID);
		return found.isEmpty() ? null : found.get(0);
	}

	public ARTransactionType getARTransactionTypeForUsage(int usage, boolean credit) throws ServerArchipelException {
		// Passing -1 as the excluded ID rules nothing out, as long as IDs are positive.
		return getARTransactionTypeForUsage(usage, credit ? "C" : "D", -1);
	}

	/** The write-off transaction types (usage 3) of the side. */
	public List<ARTransactionType> getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException {
		// The number 3 is fixed in the SQL, so only the side is bound. All matches are returned,
		// in ID order.
		return rowsWhere("TYPENUMBER = 3 and DEBITCREDIT = ?", credit ? "C" : "D");
	}
}
