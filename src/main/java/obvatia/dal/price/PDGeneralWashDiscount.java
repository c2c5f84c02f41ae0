/*
 * Maps general wash discount lines to and from rows of GENERALWASHDISCOUNT, each tied to a
 * discount list and optionally to a product, a size definition and a finishing method. The
 * constructor sets the SQL run by the base PersistenceDelegate. create and store fill its markers
 * through one binder, and readDataIntoObject reads the columns back, both following TABLE_FIELDS
 * order. The discount value lives in the DISCOUNT column but in the object's percentage property.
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
import obvatia.bl.price.GeneralDiscountList;
import obvatia.bl.price.GeneralWashDiscount;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists GeneralWashDiscount objects in GENERALWASHDISCOUNT.
 */
@Repository
public class PDGeneralWashDiscount extends PersistenceDelegate<GeneralWashDiscount> {

	/**
	 * The 13 names in TABLE_FIELDS must match getParams(13). The update sets 12 columns and binds
	 * the ID as its last marker.
	 */
	public PDGeneralWashDiscount() {
		TABLENAME = "GENERALWASHDISCOUNT";
		TABLENAME_ID = "GENERALWASHDISCOUNT_ID";
		TABLE_FIELDS = "GENERALWASHDISCOUNT_ID, DBFLAG, GENERALDISCOUNTLIST_ID, DISCOUNT, STARTDATE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, RATIFICATIONSTARTDATE, CREATIONTIMESTAMP, CREATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into GENERALWASHDISCOUNT (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		STORE = "update GENERALWASHDISCOUNT set DBFLAG = ?, GENERALDISCOUNTLIST_ID = ?, DISCOUNT = ?, STARTDATE = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, RATIFICATIONSTARTDATE = ?, CREATIONTIMESTAMP = ?, CREATIONUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALWASHDISCOUNT_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from GENERALWASHDISCOUNT where GENERALWASHDISCOUNT_ID = ?";
		REMOVE = "delete from GENERALWASHDISCOUNT where GENERALWASHDISCOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALWASHDISCOUNT where GENERALWASHDISCOUNT_ID = ? for update";
	}

	@Override
	public List<GeneralWashDiscount> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// getCollectionWhere binds the criteria's markers only when getSQLWhere gives a non-null
		// clause.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<GeneralWashDiscount> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<GeneralWashDiscount> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from GENERALWASHDISCOUNT" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by GENERALWASHDISCOUNT_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria are bound only together with a clause; a clause passed alone must have no
			// markers.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID from column 1 goes to the constructor; the fields follow from column 2.
				GeneralWashDiscount obj = new GeneralWashDiscount(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer; if it returns, the rows collected so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, GeneralWashDiscount obj, int idx) throws SQLException {
		// NULL or empty becomes a blank flag; otherwise the first character is used.
		String dbFlagStr = rs.getString(idx++);
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		// Each key is checked with wasNull, because getLong reports NULL as 0.
		long generalDiscountListID = rs.getLong(idx++);
		obj.setGeneralDiscountList(rs.wasNull() ? null : new GeneralDiscountList(generalDiscountListID));
		// The DISCOUNT column feeds the percentage property; a NULL reads as 0.
		obj.setPercentage(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// From idx 2 the 12 non-ID columns take indexes 2 to 13, so 14 is returned.
		return idx;
	}

	/**
	 * The loadAll flag makes no difference here.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, GeneralWashDiscount obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralWashDiscount obj) throws Exception {
		ResultSet rs = null;
		try {
			// The ID fills the only marker of LOAD.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row means an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			// The statement is the caller's and is left open; only the result set is closed.
			DbUtils.close(rs);
		}
	}

	/**
	 * For create, the ID is marker 1 and TIMESTAMP is marker 13. For store, DBFLAG starts at 1,
	 * TIMESTAMP lands on 12, and the ID is marker 13 in the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, GeneralWashDiscount obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// Only a missing ID (zero or less) is replaced from getTableNextID.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "GENERALWASHDISCOUNT"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		// A null reference is bound as a NUMERIC NULL, so it reads back as null rather than as an
		// object with ID 0.
		if (obj.getGeneralDiscountList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getGeneralDiscountList().getID());
		}
		stmt.setDouble(idx++, obj.getPercentage());
		stmt.setDate(idx++, obj.getStartDate());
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
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setLong(idx++, obj.getCreationUserID());
		// The acting user and the current time are always written.
		stmt.setLong(idx++, sysUserID);
		// One instant is used for both the row and the object.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update matching no row fails with vendor code 1403; inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object takes the new user and timestamp only after a successful write.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, GeneralWashDiscount obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, GeneralWashDiscount obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Maps criteria property names to columns. systemUserID, timestamp and unknown names give
	 * null, and a null name throws NullPointerException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "GENERALWASHDISCOUNT_ID";
			case "dbFlag": return "DBFLAG";
			case "generalDiscountList": return "GENERALDISCOUNTLIST_ID";
			// The property is called percentage, but its column is DISCOUNT.
			case "percentage": return "DISCOUNT";
			case "startDate": return "STARTDATE";
			case "product": return "PRODUCT_ID";
			case "sizeDefinition": return "SIZEDEFINITION_ID";
			case "finishingMethod": return "FINISHINGMETHOD_ID";
			case "ratificationStartDate": return "RATIFICATIONSTARTDATE";
			case "creationTimestamp": return "CREATIONTIMESTAMP";
			case "creationUserID": return "CREATIONUSER_ID";
			default: return null;
		}
	}

}
