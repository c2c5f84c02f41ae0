/*
 * Maps TAXGROUP rows to TaxGroup objects and back through JDBC on the current transaction's
 * connection. Reads go through getCollectionWhere or loadInfo, and both hand the row to
 * readDataIntoObject from column 2, because column 1 is the ID. Writes go through createOrStore,
 * which binds values in the column order that the constructor's SQL strings list. The country,
 * code and product lookups either build selection criteria for getCollection or run their own
 * queries, then reuse these paths. The column order in the constructor must stay in step with
 * readDataIntoObject and createOrStore.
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
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists TaxGroup objects in TAXGROUP.
 */
@Repository
public class PDTaxGroup extends PersistenceDelegate<TaxGroup> {

	/**
	 * Fills in the SQL that the base class runs. STORE lists the same fields as CREATE without the
	 * ID, and puts the ID last for its where clause.
	 */
	public PDTaxGroup() {
		TABLENAME = "TAXGROUP";
		TABLENAME_ID = "TAXGROUP_ID";
		TABLE_FIELDS = "TAXGROUP_ID, TAXTYPE, STARTDATETAXRATE, OLDTAXRATE, NEWTAXRATE, DBFLAG, CODE, DESCRIPTION, COUNTRY_ID, TURNOVERGROUP_ID, NOTALLOCATABLETURNOVERGROUP_ID, TAXRATE, SYSTEMUSER_ID, TIMESTAMP";
		// The 14 markers match the 14 columns in TABLE_FIELDS, so adding a column means changing
		// both.
		CREATE = "insert into TAXGROUP (" + TABLE_FIELDS + ") values (" + getParams(14) + ")";
		STORE = "update TAXGROUP set TAXTYPE = ?, STARTDATETAXRATE = ?, OLDTAXRATE = ?, NEWTAXRATE = ?, DBFLAG = ?, CODE = ?, DESCRIPTION = ?, COUNTRY_ID = ?, TURNOVERGROUP_ID = ?, NOTALLOCATABLETURNOVERGROUP_ID = ?, TAXRATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TAXGROUP_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from TAXGROUP where TAXGROUP_ID = ?";
		REMOVE = "delete from TAXGROUP where TAXGROUP_ID = ?";
		// Locks the row with for update while reading who last wrote it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TAXGROUP where TAXGROUP_ID = ? for update";
	}

	@Override
	public List<TaxGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<TaxGroup> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<TaxGroup> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by TAXGROUP_ID keeps results stable, so the first match in
			// getTaxGroupForCode is the one with the lowest ID.
			String sql = "select " + TABLE_FIELDS + " from TAXGROUP" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by TAXGROUP_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Binding needs both the clause and the criteria that hold its values; without a
			// clause there are no markers to bind.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID from column 1 goes into the constructor, so reading the other fields
				// starts at column 2.
				TaxGroup obj = new TaxGroup(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// When the handler returns without throwing, the method returns the rows collected so
			// far, which may be none.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, TaxGroup obj, int idx) throws SQLException {
		obj.setTaxType(rs.getInt(idx++));
		obj.setStartDateTaxRate(rs.getDate(idx++));
		obj.setOldTaxRate(rs.getDouble(idx++));
		obj.setNewTaxRate(rs.getDouble(idx++));
		String dbFlagStr = rs.getString(idx++);
		// A NULL or empty DBFLAG becomes a space, and only the first character is kept, so "AB"
		// reads as 'A'.
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		long countryID = rs.getLong(idx++);
		// getLong gives 0 for SQL NULL, so wasNull is what tells a missing reference from ID 0;
		// the reference object is built from the ID alone.
		obj.setCountry(rs.wasNull() ? null : new Country(countryID));
		long turnoverGroupID = rs.getLong(idx++);
		obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		long notAllocatableTurnoverGroupID = rs.getLong(idx++);
		obj.setNotAllocatableTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(notAllocatableTurnoverGroupID));
		obj.setTaxRate(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Starting from 2, the 13 columns read here return 15.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, TaxGroup obj, int idx, boolean loadAll) throws SQLException {
		// loadAll changes nothing, because related objects are only ever built from their IDs.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TaxGroup obj) throws Exception {
		ResultSet rs = null;
		try {
			// The statement is expected to be LOAD, whose only marker is the ID.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises an SQLException instead of leaving the object unfilled;
				// store uses the same error when no row was updated.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			// Only the result set is closed, because the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, TaxGroup obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less counts as unassigned, so a new one is taken from the table's
			// next ID.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "TAXGROUP"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setInt(idx++, obj.getTaxType());
		stmt.setDate(idx++, obj.getStartDateTaxRate());
		stmt.setDouble(idx++, obj.getOldTaxRate());
		stmt.setDouble(idx++, obj.getNewTaxRate());
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		if (obj.getCountry() == null) {
			// Null references are written as NUMERIC NULL, which readDataIntoObject reads back as
			// null through wasNull.
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCountry().getID());
		}
		if (obj.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTurnoverGroup().getID());
		}
		if (obj.getNotAllocatableTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getNotAllocatableTurnoverGroup().getID());
		}
		stmt.setDouble(idx++, obj.getTaxRate());
		stmt.setLong(idx++, sysUserID);
		// One timestamp goes into both the row and the object, so the two agree.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			// For store, the 13 set values take markers 1 to 13 and the ID takes marker 14.
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Zero updated rows means the row is gone; create does not check the count.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object is updated only after executeUpdate has returned.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, TaxGroup obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, TaxGroup obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Properties without a column here, such as the system user and timestamp, map to null.
		switch (property) {
			case "ID": return "TAXGROUP_ID";
			case "taxType": return "TAXTYPE";
			case "startDateTaxRate": return "STARTDATETAXRATE";
			case "oldTaxRate": return "OLDTAXRATE";
			case "newTaxRate": return "NEWTAXRATE";
			case "dbFlag": return "DBFLAG";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "country": return "COUNTRY_ID";
			case "turnoverGroup": return "TURNOVERGROUP_ID";
			case "notAllocatableTurnoverGroup": return "NOTALLOCATABLETURNOVERGROUP_ID";
			case "taxRate": return "TAXRATE";
			default: return null;
		}
	}

	public List<TaxGroup> loadTaxGroupsForAllCountries() throws ServerArchipelException {
		return getCollection(null);
	}

	public List<TaxGroup> loadTaxGroupsForCountry(long countryID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("COUNTRY_ID", 1, countryID, 9);
		return getCollection(sc);
	}

	/** The tax group with the code in the country, or null. */
	public TaxGroup getTaxGroupForCode(String code, long countryID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CODE", 1, code, 9);
		sc.addCondition("COUNTRY_ID", 1, countryID, 9);
		List<TaxGroup> found = getCollection(sc);
		// When several rows match, the ordering by ID returns the lowest.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The tax group of the product: the customer's own definition for the invoice line type first
	 * (CUSTOMERPRODUCTTAXDEF), else the product's for the country (PRODUCTTAX); null when neither.
	 */
	public TaxGroup getTaxGroupForProduct(long productID, long countryID, long customerID, int invoiceLineType) throws ServerArchipelException {
		long taxGroupID = firstID("select TAXGROUP_ID from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = ? and PRODUCT_ID = ? and TYPE = ?",
				customerID, productID, invoiceLineType);
		// firstID returns -1 when there is no row or a handled error, so the product's country
		// definition is tried next; a stored ID of zero or less is treated as none.
		if (taxGroupID <= 0) {
			taxGroupID = firstID("select TAXGROUP_ID from PRODUCTTAX where PRODUCT_ID = ? and COUNTRY_ID = ?", productID, countryID);
		}
		if (taxGroupID <= 0) {
			return null;
		}
		TaxGroup taxGroup = new TaxGroup(taxGroupID);
		// The tax group is loaded in full from TAXGROUP, not just built from its ID.
		loadInfo(taxGroup);
		return taxGroup;
	}

	private long firstID(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				// Markers are numbered from 1 in argument order, and setObject binds each boxed
				// long or int by its type.
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			// Only the first row is used, even if the query returns more.
			return rs.next() ? rs.getLong(1) : -1L;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** "Y" when the state suppresses its tax for the product's tax group in the country, else "N". */
	public String getSuppressStateTaxForProductTaxGroup(long countryID, long productID, long statesID) throws ServerArchipelException {
		// Gives "Y" when at least one joined row exists, that is, when any tax group the product
		// has in the country is marked SUPPRESSSTATETAX 'Y' for the state.
		return DbUtils.queryLong(0, "select count(*) from STATETAXGROUP S join PRODUCTTAX P on P.TAXGROUP_ID = S.TAXGROUP_ID where P.COUNTRY_ID = ? and P.PRODUCT_ID = ?"
				+ " and S.STATES_ID = ? and S.SUPPRESSSTATETAX = 'Y'", countryID, productID, statesID) > 0 ? "Y" : "N";
	}
}
