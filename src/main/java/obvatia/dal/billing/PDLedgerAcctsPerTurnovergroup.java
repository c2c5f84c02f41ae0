/*
 * Maps the assignment of ledger accounts to turnover groups, per country and market segment, to
 * and from LEDGERACCTSPERTURNOVERGROUP. Every column besides the ID and the audit fields is a
 * reference, read back as an object built from its ID or as null, and written as the ID or NULL.
 * Reads pass through getCollectionWhere, which binds either explicit values or criteria. Writes
 * pass through createOrStore, which stamps user and time. storeAllSpecific applies a batch of
 * insert, update and delete flags through the inherited create, store and remove.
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
import obvatia.bl.billing.LedgerAccount;
import obvatia.bl.billing.LedgerAcctsPerTurnovergroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.MarketSegment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists LedgerAcctsPerTurnovergroup objects in LEDGERACCTSPERTURNOVERGROUP.
 */
@Repository
public class PDLedgerAcctsPerTurnovergroup extends PersistenceDelegate<LedgerAcctsPerTurnovergroup> {

	/**
	 * Seven columns in TABLE_FIELDS order. CREATE takes seven markers in that order; STORE binds
	 * the ID last, in its where.
	 */
	public PDLedgerAcctsPerTurnovergroup() {
		TABLENAME = "LEDGERACCTSPERTURNOVERGROUP";
		TABLENAME_ID = "LEDGERACCTSPERTURNOVERGROUP_ID";
		TABLE_FIELDS = "LEDGERACCTSPERTURNOVERGROUP_ID, TURNOVERGROUP_ID, LEDGERACCOUNT_ID, COUNTRY_ID, MARKETSEGMENT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into LEDGERACCTSPERTURNOVERGROUP (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update LEDGERACCTSPERTURNOVERGROUP set TURNOVERGROUP_ID = ?, LEDGERACCOUNT_ID = ?, COUNTRY_ID = ?, MARKETSEGMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LEDGERACCTSPERTURNOVERGROUP_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from LEDGERACCTSPERTURNOVERGROUP where LEDGERACCTSPERTURNOVERGROUP_ID = ?";
		REMOVE = "delete from LEDGERACCTSPERTURNOVERGROUP where LEDGERACCTSPERTURNOVERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LEDGERACCTSPERTURNOVERGROUP where LEDGERACCTSPERTURNOVERGROUP_ID = ? for update";
	}

	@Override
	public List<LedgerAcctsPerTurnovergroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null or blank clause becomes null, so no bare where is appended and all rows are read.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<LedgerAcctsPerTurnovergroup> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<LedgerAcctsPerTurnovergroup> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from LEDGERACCTSPERTURNOVERGROUP" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by LEDGERACCTSPERTURNOVERGROUP_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit values win over sc: when any are given they are bound with DbUtils.bind.
			// Otherwise sc binds the clause only when both exist.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID; the other columns are read from index 2.
				LedgerAcctsPerTurnovergroup obj = new LedgerAcctsPerTurnovergroup(rs.getLong(1));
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

	/**
	 * The four references check wasNull, because getLong gives 0 for NULL, so a NULL column
	 * becomes a null reference. Six columns are read, so a call starting at 2 returns 8.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, LedgerAcctsPerTurnovergroup obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(refID)); }
		{ long refID = rs.getLong(idx++); obj.setLedgerAccount(rs.wasNull() ? null : new LedgerAccount(refID)); }
		{ long refID = rs.getLong(idx++); obj.setCountry(rs.wasNull() ? null : new Country(refID)); }
		{ long refID = rs.getLong(idx++); obj.setMarketSegment(rs.wasNull() ? null : new MarketSegment(refID)); }
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, LedgerAcctsPerTurnovergroup obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LedgerAcctsPerTurnovergroup obj) throws Exception {
		ResultSet rs = null;
		try {
			// Binds the ID to the one marker. No row gives an SQLException with vendor code 1403.
			// Only the result set is closed here.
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

	private long createOrStore(PreparedStatement stmt, LedgerAcctsPerTurnovergroup obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less draws a new one; a positive ID is inserted as given.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "LEDGERACCTSPERTURNOVERGROUP"));
			}
			// On create the ID is marker 1 and TURNOVERGROUP_ID marker 2, through TIMESTAMP at 7.
			// On store TURNOVERGROUP_ID is marker 1 and the ID is bound last, at 7.
			stmt.setLong(idx++, obj.getID());
		}
		// Each null reference is written as a NUMERIC NULL, which reads back as null.
		if (obj.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTurnoverGroup().getID());
		}
		if (obj.getLedgerAccount() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getLedgerAccount().getID());
		}
		if (obj.getCountry() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCountry().getID());
		}
		if (obj.getMarketSegment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getMarketSegment().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// One instant is written to both the row and the object.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update matching no row is reported as vendor code 1403; inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, LedgerAcctsPerTurnovergroup obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LedgerAcctsPerTurnovergroup obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Properties not listed give null.
		switch (property) {
			case "ID": return "LEDGERACCTSPERTURNOVERGROUP_ID";
			case "turnoverGroup": return "TURNOVERGROUP_ID";
			case "ledgerAccount": return "LEDGERACCOUNT_ID";
			case "country": return "COUNTRY_ID";
			case "marketSegment": return "MARKETSEGMENT_ID";
			default: return null;
		}
	}

	/** The ledger accounts of a turnover group for a country and market segment. */
	public List<LedgerAcctsPerTurnovergroup> loadAllSpecific(long countryID, long marketSegmentID, long turnoverGroupID) throws ServerArchipelException {
		// The values bind in order to country, market segment and turnover group. Plain equality
		// never matches NULL, so rows whose country or segment is NULL are not returned here.
		return getCollectionWhere("COUNTRY_ID = ? and MARKETSEGMENT_ID = ? and TURNOVERGROUP_ID = ?", null, countryID, marketSegmentID, turnoverGroupID);
	}

	/** Stores the specific ledger accounts by their flags: 'I' insert, 'U' update, 'D' delete. */
	public void storeAllSpecific(List specificLedgerAccounts) throws ServerArchipelException {
		// A null list writes nothing.
		if (specificLedgerAccounts == null) {
			return;
		}
		for (Object o : specificLedgerAccounts) {
			// Each element is cast, so the list must hold only LedgerAcctsPerTurnovergroup
			// objects; anything else throws ClassCastException.
			LedgerAcctsPerTurnovergroup la = (LedgerAcctsPerTurnovergroup) o;
			// Entries are applied one at a time in list order. A flag other than I, U or D leaves
			// the entry unwritten.
			switch (la.getDbFlag()) {
				case 'I': create(la); break;
				case 'U': store(la); break;
				// A delete needs only the ID; the object's other fields are not used.
				case 'D': remove(la.getID()); break;
				default: break;
			}
		}
	}

}
