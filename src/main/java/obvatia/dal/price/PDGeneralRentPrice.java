/*
 * Maps rent price lines of a general price list to and from the GENERALRENTPRICE table over the
 * connection that Transaction.getConnection supplies. The constructor sets the SQL texts the
 * PersistenceDelegate base works with. The column order in TABLE_FIELDS is also the order in which
 * readDataIntoObject reads result columns and createOrStore binds insert markers, so the three
 * must change together. Lists come from getCollectionWhere, which loadAll narrows to one price
 * list, and single rows come through loadInfo with a statement the caller prepares. create and
 * store share one binder that stamps the editing user and the current time on both the row and the
 * object.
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
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GeneralRentPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.price.DTOGenericPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists GeneralRentPrice objects in GENERALRENTPRICE.
 */
@Repository
public class PDGeneralRentPrice extends PersistenceDelegate<GeneralRentPrice> {

	/**
	 * Sets the SQL texts the base class reads; TABLE_FIELDS lists 27 columns, with
	 * GENERALRENTPRICE_ID first and SYSTEMUSER_ID and TIMESTAMP last.
	 */
	public PDGeneralRentPrice() {
		TABLENAME = "GENERALRENTPRICE";
		TABLENAME_ID = "GENERALRENTPRICE_ID";
		TABLE_FIELDS = "GENERALRENTPRICE_ID, DBFLAG, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, LASTACTIVEDEFINEDPRICE, DTOGENERALPRICELIST_ID, PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SIZEBILLINGGROUP_ID, CHANGESPERWEEK, MAXINVENTORY, TYPEOFRENT, INVOICEFREQUENCYNUMBER, COEFFICIENT, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP";
		// The count 27 passed to getParams equals the number of columns in TABLE_FIELDS;
		// createOrStore binds them in the same order, the ID at 1 and TIMESTAMP at 27.
		CREATE = "insert into GENERALRENTPRICE (" + TABLE_FIELDS + ") values (" + getParams(27) + ")";
		// Sets the 26 columns after the ID in TABLE_FIELDS order and takes the ID as marker 27 in
		// the where clause, which is why createOrStore binds the ID last when storing.
		STORE = "update GENERALRENTPRICE set DBFLAG = ?, GENERALPRICELIST_ID = ?, PRICE = ?, PRIORITY = ?, PRICETYPE = ?, STARTDATE = ?, ENDDATE = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONTIMESTAMP = ?, RATIFICATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, CREATIONUSER_ID = ?, LASTACTIVEDEFINEDPRICE = ?, DTOGENERALPRICELIST_ID = ?, PRODUCTLISTPERCUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SIZEBILLINGGROUP_ID = ?, CHANGESPERWEEK = ?, MAXINVENTORY = ?, TYPEOFRENT = ?, INVOICEFREQUENCYNUMBER = ?, COEFFICIENT = ?, FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALRENTPRICE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from GENERALRENTPRICE where GENERALRENTPRICE_ID = ?";
		REMOVE = "delete from GENERALRENTPRICE where GENERALRENTPRICE_ID = ?";
		// Reads back and locks the row's editor and timestamp, the pair that createOrStore writes
		// on every insert and update.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALRENTPRICE where GENERALRENTPRICE_ID = ? for update";
	}

	/**
	 * Passes on the where clause built from the criteria; a null clause selects every row.
	 */
	@Override
	public List<GeneralRentPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<GeneralRentPrice> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<GeneralRentPrice> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A non-null clause is appended after " where " as given, and rows always come back in
			// ascending ID order.
			String sql = "select " + TABLE_FIELDS + " from GENERALRENTPRICE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by GENERALRENTPRICE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is both a clause and criteria to bind from;
			// loadAll with null criteria relies on this, because its clause carries the price list
			// ID as a literal.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 holds the ID, which goes to the constructor, so the remaining columns
				// are read from index 2.
				GeneralRentPrice obj = new GeneralRentPrice(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Any failure while preparing, binding or reading goes to the handler; the finally
			// block still closes the result set and the statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, GeneralRentPrice obj, int idx) throws SQLException {
		// Reads 26 columns, so a call starting at 2 returns 28. A NULL or empty DBFLAG becomes a
		// blank, and otherwise only the first character is kept.
		String dbFlagStr = rs.getString(idx++);
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		// getLong gives 0 for SQL NULL, so wasNull, checked right after each reference column,
		// chooses between null and a stub that carries only the ID; every *_ID reference below
		// follows the same pattern.
		long generalPriceListID = rs.getLong(idx++);
		obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
		obj.setPrice(rs.getDouble(idx++));
		obj.setPriority(rs.getInt(idx++));
		obj.setPriceType(rs.getInt(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setRatificationTimestamp(rs.getTimestamp(idx++));
		// Plain numeric columns such as RATIFICATIONUSER_ID have no wasNull check, so NULL reads
		// as 0.
		obj.setRatificationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		// Only the exact string "Y" gives true; NULL, "N" or any other text gives false.
		obj.setLastActiveDefinedPrice("Y".equals(rs.getString(idx++)));
		long DTOGeneralPriceListID = rs.getLong(idx++);
		obj.setDTOGeneralPriceList(rs.wasNull() ? null : new DTOGenericPriceList(DTOGeneralPriceListID));
		long productListPerCustomerID = rs.getLong(idx++);
		obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long sizeBillingGroupID = rs.getLong(idx++);
		obj.setSizeBillingGroup(rs.wasNull() ? null : new SizeBillingGroup(sizeBillingGroupID));
		obj.setChangesPerWeek(rs.getInt(idx++));
		obj.setMaxInventory(rs.getInt(idx++));
		obj.setTypeOfRent(rs.getInt(idx++));
		obj.setInvoiceFrequencyNumber(rs.getInt(idx++));
		obj.setCoefficient(rs.getDouble(idx++));
		long finishingMethodID = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GeneralRentPrice obj, int idx, boolean loadAll) throws SQLException {
		// The loadAll flag changes nothing here, because every column is always read.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralRentPrice obj) throws Exception {
		ResultSet rs = null;
		try {
			// Binds the ID to the statement's only marker, as the LOAD text expects; only the
			// result set is closed here, and the statement stays with the caller.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row matches, an SQLException with vendor code 1403 is thrown and the
				// object is left unchanged.
				throw new SQLException("", "", 1403);
			}
			// Starts at 2 because LOAD also returns the ID first, and the object already holds it.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, GeneralRentPrice obj, long sysUserID, boolean createOperation) throws Exception {
		// Markers are numbered from 1, and idx advances once per column. create binds the ID first
		// and store binds it last, so one sequence serves both CREATE and STORE.
		int idx = 1;
		if (createOperation) {
			// Only a zero or negative ID draws a new one from getTableNextID; an ID already set is
			// inserted as it is.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "GENERALRENTPRICE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// The flag char becomes a one-character string, so a blank that was read for a NULL flag
		// is written back as " ".
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		// A null reference is bound as NUMERIC NULL and otherwise its ID is bound; each reference
		// below is handled the same way.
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
		// Written as "Y" or "N", to match the "Y" test in readDataIntoObject.
		stmt.setString(idx++, obj.isLastActiveDefinedPrice() ? "Y" : "N");
		if (obj.getDTOGeneralPriceList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDTOGeneralPriceList().getID());
		}
		if (obj.getProductListPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		}
		if (obj.getSizeBillingGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeBillingGroup().getID());
		}
		stmt.setInt(idx++, obj.getChangesPerWeek());
		stmt.setInt(idx++, obj.getMaxInventory());
		stmt.setInt(idx++, obj.getTypeOfRent());
		stmt.setInt(idx++, obj.getInvoiceFrequencyNumber());
		stmt.setDouble(idx++, obj.getCoefficient());
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		}
		// SYSTEMUSER_ID and TIMESTAMP always come from the sysUserID argument and the JVM clock,
		// never from the values already on the object.
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		// For store, marker 27 is the ID in the where clause, right after TIMESTAMP at 26.
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row throws with vendor code 1403; the row count of an insert
		// is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object takes the new editor and time only after the statement has succeeded, so a
		// failed write leaves its old values.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, GeneralRentPrice obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, GeneralRentPrice obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps a property name to its column; names not listed, including systemUserID and
		// timestamp, give null, and a null name throws NullPointerException from the switch.
		switch (property) {
			case "ID": return "GENERALRENTPRICE_ID";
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
			case "productListPerCustomer": return "PRODUCTLISTPERCUSTOMER_ID";
			case "product": return "PRODUCT_ID";
			case "sizeDefinition": return "SIZEDEFINITION_ID";
			case "sizeBillingGroup": return "SIZEBILLINGGROUP_ID";
			case "changesPerWeek": return "CHANGESPERWEEK";
			case "maxInventory": return "MAXINVENTORY";
			case "typeOfRent": return "TYPEOFRENT";
			case "invoiceFrequencyNumber": return "INVOICEFREQUENCYNUMBER";
			case "coefficient": return "COEFFICIENT";
			case "finishingMethod": return "FINISHINGMETHOD_ID";
			default: return null;
		}
	}

	/** The price lines of the general price list that match the criteria. */
	public List<GeneralRentPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException {
		// Example: price list 42 with a criteria clause "PRICE > ?" gives "GENERALPRICELIST_ID =
		// 42 and PRICE > ?"; with null criteria the clause is just "GENERALPRICELIST_ID = 42" and
		// nothing is bound.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere("GENERALPRICELIST_ID = " + generalPriceListID + (where == null ? "" : " and " + where), sc);
	}

	/** Whether the price list already has another price line with the same key and start date. */
	public boolean priceAlreadyExists(GeneralRentPrice p) throws ServerArchipelException {
		// Each key uses coalesce on both sides, so a NULL column matches a NULL parameter, which a
		// plain = never does: a NULL PRODUCT_ID against no product compares -1 = -1. A NULL
		// CHANGESPERWEEK counts as 0. STARTDATE uses a plain =, so a null start date matches no
		// row. The ID test leaves out the line being checked.
		return DbUtils.queryLong(0, "select count(*) from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and coalesce(PRODUCT_ID, -1) = coalesce(?, -1) and coalesce(SIZEDEFINITION_ID, -1) = coalesce(?, -1) and coalesce(SIZEBILLINGGROUP_ID, -1) = coalesce(?, -1) and coalesce(FINISHINGMETHOD_ID, -1) = coalesce(?, -1) and coalesce(CHANGESPERWEEK, 0) = ? "
				+ "and STARTDATE = ? and GENERALRENTPRICE_ID <> ?", DbUtils.idOf(p.getGeneralPriceList()), DbUtils.idOf(p.getProduct()), DbUtils.idOf(p.getSizeDefinition()), DbUtils.idOf(p.getSizeBillingGroup()), DbUtils.idOf(p.getFinishingMethod()), p.getChangesPerWeek(), p.getStartDate(), p.getID()) > 0;
	}
}
