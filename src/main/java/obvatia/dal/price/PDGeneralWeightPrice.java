/*
 * Maps GeneralWeightPrice objects to GENERALWEIGHTPRICE rows and back. The constructor sets the
 * inherited SQL texts. loadInfo, create and store receive statements and fill their markers, while
 * getCollection, loadAll and getCollectionWhere build their own select on the current
 * transaction's connection. Every read passes through readDataIntoObject and every write through
 * createOrStore, so both must keep the column order of TABLE_FIELDS and STORE. priceAlreadyExists
 * counts other lines of the same price list that share the key columns and the start date.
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
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GeneralWeightPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.price.DTOGenericPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists GeneralWeightPrice objects in GENERALWEIGHTPRICE.
 */
@Repository
public class PDGeneralWeightPrice extends PersistenceDelegate<GeneralWeightPrice> {

	public PDGeneralWeightPrice() {
		TABLENAME = "GENERALWEIGHTPRICE";
		TABLENAME_ID = "GENERALWEIGHTPRICE_ID";
		// This column order is the order in which readDataIntoObject reads and createOrStore
		// binds. Adding a column means changing all three places and the marker count in CREATE.
		TABLE_FIELDS = "GENERALWEIGHTPRICE_ID, DBFLAG, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, LASTACTIVEDEFINEDPRICE, DTOGENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, WEIGHINGCATEGORY_ID, SOIL, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(21) must give one marker for each of the 21 columns listed in TABLE_FIELDS.
		CREATE = "insert into GENERALWEIGHTPRICE (" + TABLE_FIELDS + ") values (" + getParams(21) + ")";
		// There are twenty set markers, then the ID in the where clause. createOrStore binds them
		// in that order, so the ID sits at marker 21.
		STORE = "update GENERALWEIGHTPRICE set DBFLAG = ?, GENERALPRICELIST_ID = ?, PRICE = ?, PRIORITY = ?, PRICETYPE = ?, STARTDATE = ?, ENDDATE = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONTIMESTAMP = ?, RATIFICATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, CREATIONUSER_ID = ?, LASTACTIVEDEFINEDPRICE = ?, DTOGENERALPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, WEIGHINGCATEGORY_ID = ?, SOIL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALWEIGHTPRICE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from GENERALWEIGHTPRICE where GENERALWEIGHTPRICE_ID = ?";
		REMOVE = "delete from GENERALWEIGHTPRICE where GENERALWEIGHTPRICE_ID = ?";
		// The for update clause locks the row until the transaction ends while its user and
		// timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALWEIGHTPRICE where GENERALWEIGHTPRICE_ID = ? for update";
	}

	@Override
	public List<GeneralWeightPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where clause from getSQLWhere selects every row.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<GeneralWeightPrice> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<GeneralWeightPrice> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID keeps the list order stable between calls. Example: sqlWhere "PRICE >
			// ?" gives "select ... from GENERALWEIGHTPRICE where PRICE > ? order by
			// GENERALWEIGHTPRICE_ID".
			String sql = "select " + TABLE_FIELDS + " from GENERALWEIGHTPRICE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by GENERALWEIGHTPRICE_ID";
			// The connection belongs to the current transaction and is not closed here; only the
			// result set and the statement are closed.
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is both a clause and criteria to bind them from.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, which the constructor takes, so the remaining fields are
				// read from column 2.
				GeneralWeightPrice obj = new GeneralWeightPrice(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Any exception, including one raised while reading a row, goes to the handler, and
			// the finally block still closes the result set and the statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, GeneralWeightPrice obj, int idx) throws SQLException {
		// A NULL or empty DBFLAG becomes a blank character.
		String dbFlagStr = rs.getString(idx++);
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		// getLong returns 0 for NULL, so wasNull is checked right after it to turn a NULL key into
		// a null reference. The same pattern follows for each key column.
		long generalPriceListID = rs.getLong(idx++);
		obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
		obj.setPrice(rs.getDouble(idx++));
		obj.setPriority(rs.getInt(idx++));
		obj.setPriceType(rs.getInt(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setRatificationTimestamp(rs.getTimestamp(idx++));
		// RATIFICATIONUSER_ID has no NULL check, so NULL reads as 0. CREATIONUSER_ID and
		// SYSTEMUSER_ID below behave the same way.
		obj.setRatificationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		// Only the exact string Y gives true; N, NULL or any other value gives false.
		obj.setLastActiveDefinedPrice("Y".equals(rs.getString(idx++)));
		long DTOGeneralPriceListID = rs.getLong(idx++);
		obj.setDTOGeneralPriceList(rs.wasNull() ? null : new DTOGenericPriceList(DTOGeneralPriceListID));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long weighingCategoryID = rs.getLong(idx++);
		obj.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(weighingCategoryID));
		obj.setSoil("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 2, twenty columns are read and 22 is returned.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GeneralWeightPrice obj, int idx, boolean loadAll) throws SQLException {
		// The loadAll flag makes no difference for this table.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralWeightPrice obj) throws Exception {
		ResultSet rs = null;
		try {
			// The statement is expected to take the ID as its single marker and to return the
			// TABLE_FIELDS columns, as LOAD does. It stays the caller's, and only the result set
			// is closed here.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row exists for the ID, the method throws an SQLException with vendor
				// code 1403.
				throw new SQLException("", "", 1403);
			}
			// Reading from column 2 skips the ID the object already has.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds every column for CREATE or STORE and runs the statement. The bind order must follow
	 * TABLE_FIELDS for create and the set list of STORE for store.
	 */
	private long createOrStore(PreparedStatement stmt, GeneralWeightPrice obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID already above zero is kept; otherwise the next table ID is fetched before any
			// marker is bound.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "GENERALWEIGHTPRICE"));
			}
			// On create the ID takes marker 1, so the other 20 columns fill markers 2 to 21.
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		// A missing reference is written as a NUMERIC NULL, which readDataIntoObject turns back
		// into null.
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
		// Booleans are stored as Y or N, which matches the Y test used when reading.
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
		if (obj.getWeighingCategory() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getWeighingCategory().getID());
		}
		stmt.setString(idx++, obj.isSoil() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// One timestamp value is written to the row and, after success, to the object.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		// On store the 20 columns fill markers 1 to 20, and the ID goes to marker 21 in the where
		// clause.
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row means no row has this ID, and it fails with code 1403. An
		// insert's row count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The user and timestamp are set on the object only after the statement ran without an
		// exception.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, GeneralWeightPrice obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, GeneralWeightPrice obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps bean property names to columns. systemUserID, timestamp and any unknown name give
		// null, and a null property makes the switch throw NullPointerException.
		switch (property) {
			case "ID": return "GENERALWEIGHTPRICE_ID";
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
			case "weighingCategory": return "WEIGHINGCATEGORY_ID";
			case "soil": return "SOIL";
			default: return null;
		}
	}

	/** The price lines of the general price list that match the criteria. */
	public List<GeneralWeightPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException {
		// Example: ID 42 with criteria giving "PRICE > ?" yields "GENERALPRICELIST_ID = 42 and
		// PRICE > ?". With null criteria only the list filter applies and no marker is bound.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere("GENERALPRICELIST_ID = " + generalPriceListID + (where == null ? "" : " and " + where), sc);
	}

	/** Whether the price list already has another price line with the same key and start date. */
	public boolean priceAlreadyExists(GeneralWeightPrice p) throws ServerArchipelException {
		// coalesce turns NULL into -1 on both sides, so two lines that both lack a product, size
		// definition or weighing category count as the same key. The line's own ID is excluded so
		// that a stored line does not match itself, and a count above zero means a duplicate.
		return DbUtils.queryLong(0, "select count(*) from GENERALWEIGHTPRICE where GENERALPRICELIST_ID = ? and coalesce(WEIGHINGCATEGORY_ID, -1) = coalesce(?, -1) and coalesce(PRODUCT_ID, -1) = coalesce(?, -1) and coalesce(SIZEDEFINITION_ID, -1) = coalesce(?, -1) "
				+ "and STARTDATE = ? and GENERALWEIGHTPRICE_ID <> ?", DbUtils.idOf(p.getGeneralPriceList()), DbUtils.idOf(p.getWeighingCategory()), DbUtils.idOf(p.getProduct()), DbUtils.idOf(p.getSizeDefinition()), p.getStartDate(), p.getID()) > 0;
	}
}
