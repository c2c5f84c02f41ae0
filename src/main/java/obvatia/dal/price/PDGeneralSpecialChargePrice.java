/*
 * Maps general special charge price lines to and from rows of GENERALSPECIALCHARGEPRICE. The
 * constructor sets the SQL that the base PersistenceDelegate runs. create and store share one
 * binder that fills the markers in TABLE_FIELDS order, and readDataIntoObject reads the columns
 * back in that same order. Beside the common price columns, each row carries a special charge
 * reference plus a percentage, a minimum and a maximum amount. priceAlreadyExists counts other
 * lines of the same list with the same charge and start date.
 */
package obvatia.dal.price;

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
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GeneralSpecialChargePrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.price.DTOGenericPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists GeneralSpecialChargePrice objects in GENERALSPECIALCHARGEPRICE.
 */
@Repository
public class PDGeneralSpecialChargePrice extends PersistenceDelegate<GeneralSpecialChargePrice> {

	/**
	 * TABLE_FIELDS names 21 columns, matching getParams(21). The update sets 20 of them and binds
	 * the ID last, so the insert and update marker positions differ by one.
	 */
	public PDGeneralSpecialChargePrice() {
		TABLENAME = "GENERALSPECIALCHARGEPRICE";
		TABLENAME_ID = "GENERALSPECIALCHARGEPRICE_ID";
		TABLE_FIELDS = "GENERALSPECIALCHARGEPRICE_ID, DBFLAG, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, LASTACTIVEDEFINEDPRICE, DTOGENERALPRICELIST_ID, SPECIALCHARGE_ID, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into GENERALSPECIALCHARGEPRICE (" + TABLE_FIELDS + ") values (" + getParams(21) + ")";
		STORE = "update GENERALSPECIALCHARGEPRICE set DBFLAG = ?, GENERALPRICELIST_ID = ?, PRICE = ?, PRIORITY = ?, PRICETYPE = ?, STARTDATE = ?, ENDDATE = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONTIMESTAMP = ?, RATIFICATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, CREATIONUSER_ID = ?, LASTACTIVEDEFINEDPRICE = ?, DTOGENERALPRICELIST_ID = ?, SPECIALCHARGE_ID = ?, PERCENTAGE = ?, MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALSPECIALCHARGEPRICE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from GENERALSPECIALCHARGEPRICE where GENERALSPECIALCHARGEPRICE_ID = ?";
		REMOVE = "delete from GENERALSPECIALCHARGEPRICE where GENERALSPECIALCHARGEPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALSPECIALCHARGEPRICE where GENERALSPECIALCHARGEPRICE_ID = ? for update";
	}

	@Override
	public List<GeneralSpecialChargePrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The where text from getSQLWhere is bound by getCollectionWhere only when it is not null.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<GeneralSpecialChargePrice> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<GeneralSpecialChargePrice> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from GENERALSPECIALCHARGEPRICE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by GENERALSPECIALCHARGEPRICE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The criteria are bound only alongside a clause, so a clause given without criteria
			// must contain no markers.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID comes from column 1 and the remaining fields from column 2 on.
				GeneralSpecialChargePrice obj = new GeneralSpecialChargePrice(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Errors are passed to ExceptionHandlerServer; if it returns, the rows read so far are
			// still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, GeneralSpecialChargePrice obj, int idx) throws SQLException {
		// A NULL or empty flag is stored as a blank; otherwise only the first character counts.
		String dbFlagStr = rs.getString(idx++);
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		// After getLong, wasNull separates a NULL key from a real ID, since both would otherwise
		// read as 0.
		long generalPriceListID = rs.getLong(idx++);
		obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
		obj.setPrice(rs.getDouble(idx++));
		obj.setPriority(rs.getInt(idx++));
		obj.setPriceType(rs.getInt(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setRatificationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		// True only for the exact text Y.
		obj.setLastActiveDefinedPrice("Y".equals(rs.getString(idx++)));
		long DTOGeneralPriceListID = rs.getLong(idx++);
		obj.setDTOGeneralPriceList(rs.wasNull() ? null : new DTOGenericPriceList(DTOGeneralPriceListID));
		long specialChargeID = rs.getLong(idx++);
		obj.setSpecialCharge(rs.wasNull() ? null : new SpecialCharge(specialChargeID));
		// The three amounts have no wasNull check, so a NULL percentage, minimum or maximum reads
		// as 0.
		obj.setPercentage(rs.getDouble(idx++));
		obj.setMinimumAmount(rs.getDouble(idx++));
		obj.setMaximumAmount(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// From idx 2 the 20 non-ID columns fill indexes 2 to 21, so 22 comes back.
		return idx;
	}

	/**
	 * Ignores loadAll and reads exactly what the three-argument overload reads.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, GeneralSpecialChargePrice obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralSpecialChargePrice obj) throws Exception {
		ResultSet rs = null;
		try {
			// The LOAD statement's single marker is the ID.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row becomes an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			// Only the result set is closed here; the caller's statement stays open.
			DbUtils.close(rs);
		}
	}

	/**
	 * For create, the ID is marker 1 and TIMESTAMP is marker 21. For store, the columns shift down
	 * one (DBFLAG to 1, TIMESTAMP to 20), and the ID is bound as marker 21 for the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, GeneralSpecialChargePrice obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A positive ID already on the object is kept; otherwise getTableNextID supplies one.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "GENERALSPECIALCHARGEPRICE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		// A null reference is written as a NUMERIC NULL rather than as 0, so it reads back as
		// null.
		if (obj.getGeneralPriceList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setInt(idx++, obj.getPriority());
		stmt.setInt(idx++, obj.getPriceType());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setTimestamp(idx++, obj.getRatificationTimestamp());
		stmt.setLong(idx++, obj.getRatificationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setLong(idx++, obj.getCreationUserID());
		// Written as Y or N, the only values readDataIntoObject tells apart.
		stmt.setString(idx++, obj.isLastActiveDefinedPrice() ? "Y" : "N");
		if (obj.getDTOGeneralPriceList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDTOGeneralPriceList().getID());
		}
		if (obj.getSpecialCharge() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSpecialCharge().getID());
		}
		stmt.setDouble(idx++, obj.getPercentage());
		stmt.setDouble(idx++, obj.getMinimumAmount());
		stmt.setDouble(idx++, obj.getMaximumAmount());
		// The caller's user ID and the current time replace whatever the object held.
		stmt.setLong(idx++, sysUserID);
		// The same timestamp goes into the row and, after the write, into the object.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row, because the ID is absent, fails with vendor code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object is only changed after the write succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	/**
	 * Returns the ID the row was inserted under, which may have just been assigned.
	 */
	@Override
	public long create(PreparedStatement stmt, GeneralSpecialChargePrice obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, GeneralSpecialChargePrice obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Property names the criteria may use. systemUserID, timestamp and unknown names return null;
	 * a null name makes the switch throw NullPointerException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "GENERALSPECIALCHARGEPRICE_ID";
			case "dbFlag": return "DBFLAG";
			case "generalPriceList": return "GENERALPRICELIST_ID";
			case "price": return "PRICE";
			case "priority": return "PRIORITY";
			case "priceType": return "PRICETYPE";
			case "startDate": return "STARTDATE";
			case "endDate": return "ENDDATE";
			case "ratificationStartDate": return "RATIFICATIONSTARTDATE";
			case "ratificationTimestamp": return "RATIFICATIONTIMESTAMP";
			case "ratificationUserID": return "RATIFICATIONUSER_ID";
			case "creationTimestamp": return "CREATIONTIMESTAMP";
			case "creationUserID": return "CREATIONUSER_ID";
			case "lastActiveDefinedPrice": return "LASTACTIVEDEFINEDPRICE";
			case "DTOGeneralPriceList": return "DTOGENERALPRICELIST_ID";
			case "specialCharge": return "SPECIALCHARGE_ID";
			case "percentage": return "PERCENTAGE";
			case "minimumAmount": return "MINIMUMAMOUNT";
			case "maximumAmount": return "MAXIMUMAMOUNT";
			default: return null;
		}
	}

	/** The price lines of the general price list that match the criteria. */
	public List<GeneralSpecialChargePrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// The numeric list ID is inlined into the SQL, so the criteria's markers are the only ones
		// to bind. With null criteria, only the list condition remains.
		return getCollectionWhere("GENERALPRICELIST_ID = " + generalPriceListID + (where == null ? "" : " and " + where), sc);
	}

	/** Whether the price list already has another price line with the same key and start date. */
	public boolean priceAlreadyExists(GeneralSpecialChargePrice p) throws ServerArchipelException {
		// A NULL special charge on both sides counts as equal through coalesce to -1. The ID
		// condition excludes the line itself, and a count above zero means a clash.
		return DbUtils.queryLong(0, "select count(*) from GENERALSPECIALCHARGEPRICE where GENERALPRICELIST_ID = ? and coalesce(SPECIALCHARGE_ID, -1) = coalesce(?, -1) "
				+ "and STARTDATE = ? and GENERALSPECIALCHARGEPRICE_ID <> ?", DbUtils.idOf(p.getGeneralPriceList()), DbUtils.idOf(p.getSpecialCharge()), p.getStartDate(), p.getID()) > 0;
	}
}
