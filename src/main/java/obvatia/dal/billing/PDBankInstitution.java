/*
 * Maps bank institutions to rows of BANKINSTITUTION through JDBC. The constructor fills in the SQL
 * texts that the PersistenceDelegate base class works with, and the rest of the class supplies the
 * row-to-object and object-to-marker steps. Reads go through getCollectionWhere, which builds one
 * select ordered by ID and passes each row to readDataIntoObject, starting after the ID column.
 * Create and store share createOrStore, whose marker order must match CREATE and STORE. The
 * DEFAULTLAUNDRYBANK flag is kept as "Y"/"N" text and drives the lookup of the default bank.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.BankInstitution;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists BankInstitution objects in BANKINSTITUTION.
 */
@Repository
public class PDBankInstitution extends PersistenceDelegate<BankInstitution> {

	/**
	 * The column order in TABLE_FIELDS binds CREATE, LOAD, readDataIntoObject and createOrStore
	 * together: the ID comes first, then eight data columns. So CREATE needs nine markers, and
	 * STORE binds eight set markers plus the ID in its where clause.
	 */
	public PDBankInstitution() {
		TABLENAME = "BANKINSTITUTION";
		TABLENAME_ID = "BANKINSTITUTION_ID";
		TABLE_FIELDS = "BANKINSTITUTION_ID, IDCODE, NAME, ACCOUNTNUMBER, IBAN, BIC, DEFAULTLAUNDRYBANK, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into BANKINSTITUTION (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update BANKINSTITUTION set IDCODE = ?, NAME = ?, ACCOUNTNUMBER = ?, IBAN = ?, BIC = ?, DEFAULTLAUNDRYBANK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BANKINSTITUTION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from BANKINSTITUTION where BANKINSTITUTION_ID = ?";
		REMOVE = "delete from BANKINSTITUTION where BANKINSTITUTION_ID = ?";
		// Locks the row with for update while reading who changed it last and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from BANKINSTITUTION where BANKINSTITUTION_ID = ? for update";
	}

	/**
	 * A blank clause from getSQLWhere becomes null, so no bare " where " is appended. A null
	 * criteria reads every row.
	 */
	@Override
	public List<BankInstitution> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<BankInstitution> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<BankInstitution> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from BANKINSTITUTION" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by BANKINSTITUTION_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take precedence over the criteria. The criteria are bound only when
			// a where clause exists, since a query without a clause has no markers to fill.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, handed to the constructor, so data reading starts at index
				// 2.
				BankInstitution obj = new BankInstitution(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// If ExceptionHandlerServer.handle returns rather than throws, the caller gets the
			// rows read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads eight columns from idx on and returns the index after them, e.g. 2 in gives 10 out.
	 * Only exactly "Y" sets the default flag; null or any other text leaves it false.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, BankInstitution obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setName(rs.getString(idx++));
		obj.setAccountNumber(rs.getString(idx++));
		obj.setIban(rs.getString(idx++));
		obj.setBic(rs.getString(idx++));
		obj.setDefaultLaundryBank("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * loadAll makes no difference here: both overloads read the same columns.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, BankInstitution obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Binds the ID to the LOAD statement. An empty result raises an SQLException with vendor code
	 * 1403 instead of leaving the object unfilled.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, BankInstitution obj) throws Exception {
		ResultSet rs = null;
		try {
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

	/**
	 * On create, the ID goes into the first marker, and a new one is taken from getTableNextID
	 * only when the object has none (ID 0 or below). On store, the ID goes last to match the where
	 * marker. SYSTEMUSER_ID and TIMESTAMP always come from sysUserID and the local clock, and are
	 * copied into the object only after executeUpdate succeeds.
	 */
	private long createOrStore(PreparedStatement stmt, BankInstitution obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "BANKINSTITUTION"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getName());
		stmt.setString(idx++, obj.getAccountNumber());
		stmt.setString(idx++, obj.getIban());
		stmt.setString(idx++, obj.getBic());
		stmt.setString(idx++, obj.isDefaultLaundryBank() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touched no row means no row has that ID, and it is raised as an
		// SQLException. A create is not checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, BankInstitution obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, BankInstitution obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Maps bean properties to columns. systemUserID, timestamp and unknown names yield null, and a
	 * null property throws NullPointerException from the string switch.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "BANKINSTITUTION_ID";
			case "code": return "IDCODE";
			case "name": return "NAME";
			case "accountNumber": return "ACCOUNTNUMBER";
			case "iban": return "IBAN";
			case "bic": return "BIC";
			case "defaultLaundryBank": return "DEFAULTLAUNDRYBANK";
			default: return null;
		}
	}

	/** The bank marked as the laundry's default, or null when none is. */
	public BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException {
		// Rows come ordered by ID, so when several banks carry the flag, the one with the lowest
		// ID is returned.
		List<BankInstitution> banks = getCollectionWhere("DEFAULTLAUNDRYBANK = 'Y'", null);
		return banks.isEmpty() ? null : banks.get(0);
	}

}
