/*
 * Maps CustomerWashPrice objects to and from rows of CUSTOMERWASHPRICE, and counts a customer's
 * wash prices by type. The constructor fills the inherited SQL strings. create and store both go
 * through createOrStore, which binds every column in statement order. getCollectionWhere and
 * loadInfo read rows back through readDataIntoObject. The column order of TABLE_FIELDS is the
 * contract all of these share, so inserting, updating and reading stay correct only while their
 * positions match it. The price-type queries find the customer through a PRODUCTLISTPERCUSTOMER
 * row rather than taking a customer ID.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.price.CustomerWashPrice;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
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
 * Persists CustomerWashPrice objects in CUSTOMERWASHPRICE.
 */
@Repository
public class PDCustomerWashPrice extends PersistenceDelegate<CustomerWashPrice> {

	public PDCustomerWashPrice() {
		TABLENAME = "CUSTOMERWASHPRICE";
		TABLENAME_ID = "CUSTOMERWASHPRICE_ID";
		TABLE_FIELDS = "CUSTOMERWASHPRICE_ID, DBFLAG, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, LASTACTIVEDEFINEDPRICE, DTOGENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(21) must equal the column count of TABLE_FIELDS, ID included. Adding a column
		// means changing this count, STORE, readDataIntoObject, createOrStore and
		// getDBColumnByProperty together.
		CREATE = "insert into CUSTOMERWASHPRICE (" + TABLE_FIELDS + ") values (" + getParams(21) + ")";
		// STORE has 20 set markers and the ID as its 21st, in the where clause, which is why
		// createOrStore binds the ID last when updating.
		STORE = "update CUSTOMERWASHPRICE set DBFLAG = ?, GENERALPRICELIST_ID = ?, PRICE = ?, PRIORITY = ?, PRICETYPE = ?, STARTDATE = ?, ENDDATE = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONTIMESTAMP = ?, RATIFICATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, CREATIONUSER_ID = ?, LASTACTIVEDEFINEDPRICE = ?, DTOGENERALPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERWASHPRICE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?";
		// The for update lock holds the row until the transaction ends. Only the audit pair
		// SYSTEMUSER_ID and TIMESTAMP is selected.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ? for update";
	}

	@Override
	public List<CustomerWashPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// sc is handed to getSQLWhere as it is. A null where clause makes getCollectionWhere
		// return every row.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<CustomerWashPrice> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<CustomerWashPrice> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID gives repeated calls the same sequence of rows.
			String sql = "select " + TABLE_FIELDS + " from CUSTOMERWASHPRICE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CUSTOMERWASHPRICE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is a clause to hold them and criteria to supply
			// their values.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, passed to the constructor, so readDataIntoObject continues
				// from column 2.
				CustomerWashPrice obj = new CustomerWashPrice(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer. The finally block closes the result set and
			// statement in every case, and al is returned with whatever rows were added before the
			// failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, CustomerWashPrice obj, int idx) throws SQLException {
		String dbFlagStr = rs.getString(idx++);
		// A null or empty flag becomes a blank; otherwise only the first character is kept.
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		long generalPriceListID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after it to tell a
		// missing reference from ID 0. The same pattern repeats for every reference below, and
		// each reference object carries only its ID.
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
		// Only "Y" reads as true; "N", null and any other value read as false.
		obj.setLastActiveDefinedPrice("Y".equals(rs.getString(idx++)));
		long DTOGeneralPriceListID = rs.getLong(idx++);
		obj.setDTOGeneralPriceList(rs.wasNull() ? null : new DTOGenericPriceList(DTOGeneralPriceListID));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		long customerID = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 2, the 20 columns after the ID bring idx to 22. A caller reading a wider row
		// can continue from there.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerWashPrice obj, int idx, boolean loadAll) throws SQLException {
		// loadAll changes nothing here; both overloads read the same columns.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWashPrice obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises SQLException with vendor code 1403 and leaves the object
				// unchanged.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds the columns in TABLE_FIELDS order. The create flag decides whether the ID goes first,
	 * as an insert column, or last, as the where marker of STORE.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerWashPrice obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID the caller already set is kept. Only a non-positive ID is replaced by
			// getTableNextID.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERWASHPRICE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// The flag character is written as a one-character string, the form readDataIntoObject
		// reads back.
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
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
		// Written as "Y" or "N", so a stored false reads back as false.
		stmt.setString(idx++, obj.isLastActiveDefinedPrice() ? "Y" : "N");
		if (obj.getDTOGeneralPriceList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDTOGeneralPriceList().getID());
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
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// The same timestamp value goes to the row and, after the write, to the object, so both
		// hold an identical value.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only the update checks the row count. Zero means no row has that ID, which is reported
		// as vendor code 1403 before the object is touched.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The audit fields on the object change only after executeUpdate succeeded. A failed write
		// leaves them as they were.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWashPrice obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWashPrice obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps a property name to its column. Names not listed, including systemUserID and
		// timestamp, give null.
		switch (property) {
			case "ID": return "CUSTOMERWASHPRICE_ID";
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
			case "product": return "PRODUCT_ID";
			case "sizeDefinition": return "SIZEDEFINITION_ID";
			case "finishingMethod": return "FINISHINGMETHOD_ID";
			case "customer": return "CUSTOMER_ID";
			default: return null;
		}
	}

	/** The customer's wash prices of the product line's product, size and finishing method (of the wash price type, when given: 1 wash, 2 cost of garment). */
	private long countWashPrices(long plpcID, int priceType, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// The subquery resolves the customer of the product list. NULL size and finishing-method
		// columns compare as -1, so callers pass -1 to mean none. A NULL price type counts as type
		// 1. priceType 0 switches the type filter off, which is why it is bound twice.
		return DbUtils.queryLong(0, "select count(*) from CUSTOMERWASHPRICE where CUSTOMER_ID = (select PLPC.CUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC "
				+ "where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?) and PRODUCT_ID = ? and coalesce(SIZEDEFINITION_ID, -1) = ? and coalesce(FINISHINGMETHOD_ID, -1) = ? "
				+ "and (? = 0 or coalesce(PRICETYPE, 1) = ?)", plpcID, productID, sizeDefinitionID, finishingMethodID, priceType, priceType);
	}

	/** Whether the customer has wash prices of the type for the product line. */
	public boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return countWashPrices(plpcID, priceType, productID, sizeDefinitionID, finishingMethodID) > 0;
	}

	/** Whether the customer's wash prices for the product line are all cost of garment (type 2) prices, and there are some. */
	public boolean isOnlyCOGWashPrice(long plpcID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// For example, 3 type-2 rows out of 3 in all give true, 3 out of 4 give false, and 0 out
		// of 0 gives false because of the cog > 0 test.
		long cog = countWashPrices(plpcID, 2, productID, sizeDefinitionID, finishingMethodID);
		return cog > 0 && cog == countWashPrices(plpcID, 0, productID, sizeDefinitionID, finishingMethodID);
	}
}
