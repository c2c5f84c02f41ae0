/*
 * Maps invoice line subtypes to and from the INVOICELINESUBTYPE table. The constructor fills the
 * inherited SQL fields. getCollection and the finder methods all pass through getCollectionWhere,
 * which builds one select ordered by ID and turns each row into an object with readDataIntoObject.
 * create and store share createOrStore, which binds the same column values for the insert and the
 * update, placing the ID differently, and stamps both row and object with the user ID and the
 * current time. The range finders select subtypes by the TYPE number of their invoice line type.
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
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceLineSubType objects in INVOICELINESUBTYPE.
 */
@Repository
public class PDInvoiceLineSubType extends PersistenceDelegate<InvoiceLineSubType> {

	/**
	 * The column order in TABLE_FIELDS is the order readDataIntoObject reads and createOrStore
	 * binds. CREATE takes its eight markers in that order, while STORE puts the ID marker last, in
	 * its where.
	 */
	public PDInvoiceLineSubType() {
		TABLENAME = "INVOICELINESUBTYPE";
		TABLENAME_ID = "INVOICELINESUBTYPE_ID";
		TABLE_FIELDS = "INVOICELINESUBTYPE_ID, CODE, DESCRIPTION, INVOICELINETYPE_ID, SUBTYPE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICELINESUBTYPE (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update INVOICELINESUBTYPE set CODE = ?, DESCRIPTION = ?, INVOICELINETYPE_ID = ?, SUBTYPE = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINESUBTYPE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINESUBTYPE where INVOICELINESUBTYPE_ID = ?";
		REMOVE = "delete from INVOICELINESUBTYPE where INVOICELINESUBTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINESUBTYPE where INVOICELINESUBTYPE_ID = ? for update";
	}

	@Override
	public List<InvoiceLineSubType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceLineSubType> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceLineSubType> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Without a clause no where is appended, so every row is read. Ordering by ID keeps
			// the list in a stable order from call to call.
			String sql = "select " + TABLE_FIELDS + " from INVOICELINESUBTYPE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICELINESUBTYPE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID and goes into the constructor, so the remaining columns are
				// read from index 2.
				InvoiceLineSubType obj = new InvoiceLineSubType(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Any failure, from preparing to reading, is passed to ExceptionHandlerServer.handle.
			// The finally block closes the result set and statement on both paths.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineSubType obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		// getLong yields 0 for SQL NULL, so wasNull is what tells a missing line type from a real
		// ID. A NULL INVOICELINETYPE_ID gives a null reference, not a type with ID 0.
		long invoiceLineTypeID = rs.getLong(idx++);
		obj.setInvoiceLineType(rs.wasNull() ? null : new InvoiceLineType(invoiceLineTypeID));
		obj.setSubtype(rs.getLong(idx++));
		long turnoverGroupID = rs.getLong(idx++);
		obj.setTurnoverGroup(rs.wasNull() ? null : new obvatia.bl.billing.TurnoverGroup(turnoverGroupID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Seven columns are read, so a call starting at 2 returns 9. A caller can keep reading
		// further columns from there.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineSubType obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineSubType obj) throws Exception {
		ResultSet rs = null;
		try {
			// The ID fills the single marker of the statement. A missing row ends in an
			// SQLException with vendor code 1403 instead of leaving the object unfilled. Only the
			// result set is closed here; the statement stays with the caller.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, InvoiceLineSubType obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less draws a new one from getTableNextID. A positive ID already set
			// on the object is inserted as given.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICELINESUBTYPE"));
			}
			// On create the ID is marker 1 and CODE marker 2. On store there is no leading ID, so
			// CODE is marker 1 and the ID is bound last, as marker 8, matching the where of STORE.
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		if (obj.getInvoiceLineType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceLineType().getID());
		}
		stmt.setLong(idx++, obj.getSubtype());
		if (obj.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTurnoverGroup().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// The same instant is written to the row and later to the object, so the object's
		// timestamp equals the stored one.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row means the ID is not in the table; it is reported with
		// vendor code 1403. The row count of an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineSubType obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineSubType obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these four properties map to columns. Any other, such as subtype or turnoverGroup,
		// gives null.
		switch (property) {
			case "ID": return "INVOICELINESUBTYPE_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "invoiceLineType": return "INVOICELINETYPE_ID";
			default: return null;
		}
	}

	/** The subtypes whose invoice line type is of the type. */
	public List<InvoiceLineSubType> getSubTypesOfType(int type) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// One condition for the one marker in the subquery below, which is bound to the type.
		sc.addCondition("TYPE", 1, type, 9);
		return getCollectionWhere("INVOICELINETYPE_ID in (select ILT.INVOICELINETYPE_ID from INVOICELINETYPE ILT where ILT.TYPE = ?)", sc);
	}

	/**
	 * Adds one condition per value, in the order given, so the values must follow the order of the
	 * markers in the clause. The condition name is the same for every value.
	 */
	private List<InvoiceLineSubType> rowsWhere(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}


	/** The subtypes of the invoice line type (type number) within the subtype range (language: of the descriptions). */
	public List<InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoiceLineType, int subTypeMin, int subTypeMax, long languageID)
			throws ServerArchipelException {
		// The type fills the subquery marker and the two bounds fill the between, which includes
		// both ends. With 2, 40 and 49, the result is the rows of type-2 line types with SUBTYPE
		// 40 through 49, ordered by ID.
		return rowsWhere("INVOICELINETYPE_ID in (select INVOICELINETYPE_ID from INVOICELINETYPE where TYPE = ?) and SUBTYPE between ? and ?", invoiceLineType, subTypeMin,
				subTypeMax);
	}

	/** Subtypes of overuse charges (line type 2, subtypes 40 to 49). */
	public List<InvoiceLineSubType> getSubtypesForOveruse(long customerID, long productID, long sizeID, long finishingMethodID, long languageID) throws ServerArchipelException {
		return getDescriptionForInvoiceLineSubtypeBasedOnTypes(2, 40, 49, languageID);
	}

	/** Subtypes of ruin (damage) charges (line type 2, subtypes 30 to 39). */
	public List<InvoiceLineSubType> getSubtypesForRuin(long languageID) throws ServerArchipelException {
		return getDescriptionForInvoiceLineSubtypeBasedOnTypes(2, 30, 39, languageID);
	}
}
