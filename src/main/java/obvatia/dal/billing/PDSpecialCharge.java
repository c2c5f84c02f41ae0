/*
 * Maps SpecialCharge objects to rows of SPECIALCHARGE and answers billing queries about charges. A
 * charge row holds amounts, an optional minimum and maximum, a tax group and several flags.
 * Generic reads and writes go through getCollectionWhere, readDataIntoObject and createOrStore,
 * all in the column order of TABLE_FIELDS. The query methods reach beyond those columns, into
 * CUSTOMERSPECIALCHARGE, CLIENTINVOICECATEGORYCHARGE and CUSTOMER and into SPECIALCHARGE columns
 * that only they read. They return lists through rowsWhere, counts and IDs through DbUtils, or a
 * tax group that prefers the customer's own setting.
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
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists SpecialCharge objects in SPECIALCHARGE.
 */
@Repository
public class PDSpecialCharge extends PersistenceDelegate<SpecialCharge> {

	public PDSpecialCharge() {
		TABLENAME = "SPECIALCHARGE";
		TABLENAME_ID = "SPECIALCHARGE_ID";
		// Eighteen columns; getParams(18) in CREATE, the reads in readDataIntoObject and the binds
		// in createOrStore must all keep this order.
		TABLE_FIELDS = "SPECIALCHARGE_ID, CODE, DESCRIPTION, FIXEDAMOUNT, FREQUENCY, STARTDATE, OLDAMOUNT, NEWAMOUNT, NEWPERCENTAGE, HASMINIM, MINIMUMAMOUNT, HASMAXIM, MAXIMUMAMOUNT, ENABLEBILLASSURE, TAXGROUP_ID, DBFLAG, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SPECIALCHARGE (" + TABLE_FIELDS + ") values (" + getParams(18) + ")";
		// The ID is the last marker of STORE, after the seventeen data columns.
		STORE = "update SPECIALCHARGE set CODE = ?, DESCRIPTION = ?, FIXEDAMOUNT = ?, FREQUENCY = ?, STARTDATE = ?, OLDAMOUNT = ?, NEWAMOUNT = ?, NEWPERCENTAGE = ?, HASMINIM = ?, MINIMUMAMOUNT = ?, HASMAXIM = ?, MAXIMUMAMOUNT = ?, ENABLEBILLASSURE = ?, TAXGROUP_ID = ?, DBFLAG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SPECIALCHARGE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from SPECIALCHARGE where SPECIALCHARGE_ID = ?";
		REMOVE = "delete from SPECIALCHARGE where SPECIALCHARGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SPECIALCHARGE where SPECIALCHARGE_ID = ? for update";
	}

	@Override
	public List<SpecialCharge> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<SpecialCharge> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<SpecialCharge> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by SPECIALCHARGE_ID gives every list method here a stable order.
			String sql = "select " + TABLE_FIELDS + " from SPECIALCHARGE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by SPECIALCHARGE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SpecialCharge obj = new SpecialCharge(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, SpecialCharge obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		// The flag columns read true only for 'Y'; NULL or any other text reads false.
		obj.setFixedAmount("Y".equals(rs.getString(idx++)));
		obj.setFrequency(rs.getInt(idx++));
		obj.setStartDate(rs.getDate(idx++));
		// Amounts and the percentage are read with getDouble, so a NULL column becomes 0.
		obj.setOldAmount(rs.getDouble(idx++));
		obj.setNewAmount(rs.getDouble(idx++));
		obj.setNewPercentage(rs.getDouble(idx++));
		obj.setHasMinim("Y".equals(rs.getString(idx++)));
		obj.setMinimumAmount(rs.getDouble(idx++));
		obj.setHasMaxim("Y".equals(rs.getString(idx++)));
		obj.setMaximumAmount(rs.getDouble(idx++));
		obj.setEnableBillAssure("Y".equals(rs.getString(idx++)));
		// wasNull after getLong turns a NULL tax group into null, not a TaxGroup with ID 0.
		long taxGroupID = rs.getLong(idx++);
		obj.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
		// A NULL or empty DBFLAG becomes a space; only the first character is kept.
		String dbFlagStr = rs.getString(idx++);
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SpecialCharge obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SpecialCharge obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row has the ID, an SQLException with vendor code 1403 is thrown.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, SpecialCharge obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of 0 or below is replaced by getTableNextID before it is bound as the first
			// marker.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "SPECIALCHARGE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		// Booleans are stored as 'Y' or 'N' to match how readDataIntoObject reads them back.
		stmt.setString(idx++, obj.isFixedAmount() ? "Y" : "N");
		stmt.setInt(idx++, obj.getFrequency());
		stmt.setDate(idx++, obj.getStartDate());
		// Amounts are bound as doubles, so a 0 read back from a NULL column is stored as 0, not
		// NULL.
		stmt.setDouble(idx++, obj.getOldAmount());
		stmt.setDouble(idx++, obj.getNewAmount());
		stmt.setDouble(idx++, obj.getNewPercentage());
		stmt.setString(idx++, obj.isHasMinim() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getMinimumAmount());
		stmt.setString(idx++, obj.isHasMaxim() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getMaximumAmount());
		stmt.setString(idx++, obj.isEnableBillAssure() ? "Y" : "N");
		// A charge without a tax group is written with a NUMERIC NULL TAXGROUP_ID.
		if (obj.getTaxGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTaxGroup().getID());
		}
		// The flag char is written as a one-character string.
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		stmt.setLong(idx++, sysUserID);
		// One timestamp value goes to the row and, after success, to the object.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row throws SQLException 1403; inserts skip this check.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, SpecialCharge obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SpecialCharge obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Columns used only by the query methods below, such as DELIVERYDAYS or
		// AUTOADDNEWCUSTOMER, have no property here, so any unlisted name returns null.
		switch (property) {
			case "ID": return "SPECIALCHARGE_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "fixedAmount": return "FIXEDAMOUNT";
			case "frequency": return "FREQUENCY";
			case "startDate": return "STARTDATE";
			case "oldAmount": return "OLDAMOUNT";
			case "newAmount": return "NEWAMOUNT";
			case "newPercentage": return "NEWPERCENTAGE";
			case "hasMinim": return "HASMINIM";
			case "minimumAmount": return "MINIMUMAMOUNT";
			case "hasMaxim": return "HASMAXIM";
			case "maximumAmount": return "MAXIMUMAMOUNT";
			case "enableBillAssure": return "ENABLEBILLASSURE";
			case "taxGroup": return "TAXGROUP_ID";
			case "dbFlag": return "DBFLAG";
			default: return null;
		}
	}

	/**
	 * The tax group of a special charge for a customer: the one set on the customer's special
	 * charge, else the one of the special charge; null when neither has one.
	 */
	public TaxGroup getSpecialChargeTaxGroup(long customerID, long specialChargeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The scalar subquery gives the customer's own TAXGROUP_ID for the charge; coalesce
			// falls back to the charge's own when the customer has no row for it or that row's
			// TAXGROUP_ID is NULL.
			stmt = Transaction.getConnection().prepareStatement(
					"select coalesce((select CSC.TAXGROUP_ID from CUSTOMERSPECIALCHARGE CSC where CSC.CUSTOMER_ID = ? and CSC.SPECIALCHARGE_ID = ?), "
					+ "SC.TAXGROUP_ID) from SPECIALCHARGE SC where SC.SPECIALCHARGE_ID = ?");
			// Markers 1 and 2 belong to the subquery and marker 3 to the outer where, so the
			// charge ID is bound twice.
			stmt.setLong(1, customerID);
			stmt.setLong(2, specialChargeID);
			stmt.setLong(3, specialChargeID);
			rs = stmt.executeQuery();
			// An unknown charge gives no row, and NULL at both levels gives a NULL column; both
			// cases return null. Example: customer 5 with a NULL tax group on charge 9, whose own
			// tax group is 3, gives TaxGroup 3.
			if (rs.next()) {
				long id = rs.getLong(1);
				if (!rs.wasNull()) {
					return new TaxGroup(id);
				}
			}
		} catch (SQLException e) {
			// Only SQLException is caught and passed to the handler; the statement is closed in
			// every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * One criteria condition per value, in order, so each value fills the next marker of the where
	 * clause.
	 */
	private List<SpecialCharge> rowsWhere(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}


	/** The special charge (ID, or 0) that bills BM6 deliveries of the number of delivery days per week. */
	public long existsSpecialChargeForBM6MultipleDeliveryDays(int deliveriesPerWeek) throws ServerArchipelException {
		// DELIVERYDAYS is read only by this query; it is neither in TABLE_FIELDS nor mapped by
		// readDataIntoObject.
		return DbUtils.queryLong(0, "select SPECIALCHARGE_ID from SPECIALCHARGE where DELIVERYDAYS = ?", deliveriesPerWeek);
	}

	public boolean existsSpecialChargeWithEnableBillAssure() throws ServerArchipelException {
		// True as soon as one charge has ENABLEBILLASSURE 'Y'; a NULL value does not count.
		return DbUtils.queryLong(0, "select count(*) from SPECIALCHARGE where ENABLEBILLASSURE = 'Y'") > 0;
	}

	/** The special charges of the product group and finishing method (-1: any). */
	public List<SpecialCharge> getAllPGFMSpecialCharges(long productGroupID, long finishingMethodID) throws ServerArchipelException {
		// Each ID fills two markers, so it is passed twice, and -1 makes its test true, which
		// drops that filter. Example: productGroupID -1 with finishingMethodID 7 gives every
		// charge whose FINISHINGMETHOD_ID is 7, whatever its product group.
		return rowsWhere("(? = -1 or PRODUCTGROUP_ID = ?) and (? = -1 or FINISHINGMETHOD_ID = ?)",
				productGroupID, productGroupID, finishingMethodID, finishingMethodID);
	}

	/** The special charges of the client invoice category of the customer. */
	public List<SpecialCharge> getAllSpecialChargesForClientInvoiceCategory(long customerID) throws ServerArchipelException {
		// The subquery joins the customer to its client invoice category and takes that category's
		// charges; a customer whose CLIENTINVOICECATEGORY_ID is NULL matches no charge.
		return rowsWhere("SPECIALCHARGE_ID in (select CC.SPECIALCHARGE_ID from CLIENTINVOICECATEGORYCHARGE CC join CUSTOMER C"
				+ " on C.CLIENTINVOICECATEGORY_ID = CC.CLIENTINVOICECATEGORY_ID where C.CUSTOMER_ID = ?)", customerID);
	}

	/** The special charges that the customer has. */
	public List<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(long customerID) throws ServerArchipelException {
		// customerID is bound twice, to match rows where it is either CUSTOMER_ID or
		// CUSTOMER_LINK_ID. Because of the in, a charge the customer holds through several rows
		// still appears once.
		return rowsWhere("SPECIALCHARGE_ID in (select SPECIALCHARGE_ID from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? or CUSTOMER_LINK_ID = ?)", customerID, customerID);
	}

	/** The number of customer special charges of the charge whose tax group differs from the new one. */
	public long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeID, long newTaxID) throws ServerArchipelException {
		// Rows with a NULL TAXGROUP_ID are skipped, because getSpecialChargeTaxGroup resolves
		// those to the charge's own tax group; only customer rows with a different tax group of
		// their own are counted.
		return DbUtils.queryLong(0, "select count(*) from CUSTOMERSPECIALCHARGE where SPECIALCHARGE_ID = ? and TAXGROUP_ID is not null"
				+ " and TAXGROUP_ID <> ?", specialChargeID, newTaxID);
	}

	/** Whether the special charge (code) is a percentage (it has a new percentage set). */
	public boolean isPercentageSpecialCharge(String code) throws ServerArchipelException {
		// Any row with this code and a nonzero NEWPERCENTAGE makes the result true; a NULL
		// NEWPERCENTAGE fails the <> test and counts as no percentage.
		return DbUtils.queryLong(0, "select count(*) from SPECIALCHARGE where CODE = ? and NEWPERCENTAGE <> 0", code) > 0;
	}

	/** The special charges (code to ID) added automatically to new customers of the state. */
	public java.util.Map<String, Long> specialChargesWithAutoAddNewCustAndInvoiceLineTypeSpecial(long custStateID) {
		// LinkedHashMap keeps the CODE order of the query; if a code is on two rows, the ID of the
		// later row wins.
		java.util.Map<String, Long> result = new java.util.LinkedHashMap<>();
		try {
			// A NULL STATES_ID makes the charge apply to customers of every state.
			for (Object[] row : DbUtils.queryRows("select CODE, SPECIALCHARGE_ID from SPECIALCHARGE where AUTOADDNEWCUSTOMER = 'Y' and (STATES_ID is null or STATES_ID = ?)"
					+ " order by CODE", custStateID)) {
				result.put((String) row[0], DbUtils.asLong(row[1]));
			}
		} catch (ServerArchipelException e) {
			// The failure is only logged, not rethrown, so the caller gets the map as filled so
			// far, which is empty when the query itself fails.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return result;
	}
}
