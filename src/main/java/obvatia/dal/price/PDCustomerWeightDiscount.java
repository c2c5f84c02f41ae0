/*
 * Maps GenericDiscount objects onto CUSTOMERWEIGHTDISCOUNT rows. The constructor builds every SQL
 * template from a single column list. create, store and loadInfo go through private bind and read
 * helpers that use fixed positions taken from that list. storeAllCustomerWeightDiscounts picks an
 * insert, update or delete for each line from its DB flag. getCollection runs an ID-ordered select
 * filtered through column names from getDBColumnByProperty.
 */
package obvatia.dal.price;

import obvatia.bl.price.GeneralDiscountList;
import obvatia.bl.price.GenericDiscount;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persists the customer weight discounts (CUSTOMERWEIGHTDISCOUNT) of a customer's discount list. */
@Repository
public class PDCustomerWeightDiscount extends PersistenceDelegate<GenericDiscount> {

	/**
	 * This order fixes the positions in bind and read. The ID is select column 1, DBFLAG is column
	 * 2, and so on to TIMESTAMP at 13. Any reorder must be mirrored in both helpers.
	 */
	private static final String FIELDS = "DBFLAG, GENERALDISCOUNTLIST_ID, DISCOUNT, STARTDATE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, RATIFICATIONSTARTDATE, CREATIONTIMESTAMP, CREATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerWeightDiscount() {
		TABLENAME = "CUSTOMERWEIGHTDISCOUNT";
		TABLENAME_ID = "CUSTOMERWEIGHTDISCOUNT_ID";
		// The 13 placeholders cover the ID and the twelve FIELDS columns.
		CREATE = "insert into CUSTOMERWEIGHTDISCOUNT (CUSTOMERWEIGHTDISCOUNT_ID, " + FIELDS + ") values (" + getParams(13) + ")";
		// The set list follows FIELDS, and the ID takes the 13th placeholder, matching the index
		// bind returns.
		STORE = "update CUSTOMERWEIGHTDISCOUNT set DBFLAG = ?, GENERALDISCOUNTLIST_ID = ?, DISCOUNT = ?, STARTDATE = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, RATIFICATIONSTARTDATE = ?, CREATIONTIMESTAMP = ?, CREATIONUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		LOAD = "select CUSTOMERWEIGHTDISCOUNT_ID, " + FIELDS + " from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ? for update";
	}

	/** Inserts, updates or deletes each line as its flag says ('I', 'U', 'D'); other lines are left. */
	public void storeAllCustomerWeightDiscounts(List<? extends GenericDiscount> lines) throws ServerArchipelException {
		// Nothing happens for a null list, and nothing happens for an empty one.
		if (lines == null) {
			return;
		}
		for (GenericDiscount line : lines) {
			switch (line.getDbFlag()) {
			case 'I' -> create(line);
			case 'U' -> store(line);
			case 'D' -> remove(line.getID());
			default -> {
			}
			}
			// After each line is handled, its flag becomes 'X', whatever the branch. An exception
			// from a database call ends the loop, and the lines not yet reached keep their flags.
			line.setDbFlag('X');
		}
	}

	@Override
	public long create(PreparedStatement stmt, GenericDiscount obj, long sysUserID) throws Exception {
		// getTableNextID supplies the key, replacing any earlier ID, so the object holds its new
		// key after the insert.
		obj.setID(getTableNextID(TABLENAME));
		stmt.setLong(1, obj.getID());
		// The data columns begin at parameter 2 because parameter 1 carries the ID.
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GenericDiscount obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 12 and returns 13, the position of the ID in the where
		// clause.
		int idx = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// When no row is updated, an SQLException with vendor code 1403 is raised.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, GenericDiscount obj, long sysUserID) throws SQLException {
		// The DBFLAG column is always set to "X".
		stmt.setString(idx++, "X");
		// Missing references are passed as -1, and setID writes -1 as NULL.
		setID(stmt, idx++, obj.getGeneralDiscountList() != null ? obj.getGeneralDiscountList().getID() : -1);
		stmt.setDouble(idx++, obj.getPercentage());
		stmt.setDate(idx++, obj.getStartDate());
		setID(stmt, idx++, obj.getProduct() != null ? obj.getProduct().getID() : -1);
		setID(stmt, idx++, obj.getSizeDefinition() != null ? obj.getSizeDefinition().getID() : -1);
		setID(stmt, idx++, obj.getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1);
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP holds the local time of binding. The creation fields are rewritten from the
		// object on every update too.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException {
		// IDs of 0 or below turn into NULL NUMERIC. For example, a finishing method with ID 0 is
		// stored as NULL and reads back as null.
		if (id > 0) {
			stmt.setLong(idx, id);
		} else {
			stmt.setNull(idx, Types.NUMERIC);
		}
	}

	@Override
	public List<GenericDiscount> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		List<GenericDiscount> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The ID is put before FIELDS so that read's column numbers fit; rows are ordered by
			// ID.
			stmt = Transaction.getConnection().prepareStatement("select CUSTOMERWEIGHTDISCOUNT_ID, " + FIELDS + " from CUSTOMERWEIGHTDISCOUNT" + (where == null ? "" : " where " + where)
					+ " order by CUSTOMERWEIGHTDISCOUNT_ID");
			// Bind variables are set only when a where clause was produced.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				GenericDiscount obj = new GenericDiscount(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The String switch throws a NullPointerException on a null property. Properties it does
		// not list give null.
		switch (property) {
		case "ID": return "CUSTOMERWEIGHTDISCOUNT_ID";
		case "generalDiscountList": return "GENERALDISCOUNTLIST_ID";
		case "product": return "PRODUCT_ID";
		case "sizeDefinition": return "SIZEDEFINITION_ID";
		case "finishingMethod": return "FINISHINGMETHOD_ID";
		case "startDate": return "STARTDATE";
		default: return null;
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GenericDiscount obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row becomes an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The caller handles column 1 (the ID), and column 2 (DBFLAG) is ignored, so read leaves the
	 * object's flag as it was.
	 */
	private static void read(ResultSet rs, GenericDiscount obj) throws SQLException {
		long generalDiscountListID = rs.getLong(3);
		// getLong gives 0 for NULL, so wasNull is checked before an object is built.
		obj.setGeneralDiscountList(rs.wasNull() ? null : new GeneralDiscountList(generalDiscountListID));
		obj.setPercentage(rs.getDouble(4));
		obj.setStartDate(rs.getDate(5));
		long productID = rs.getLong(6);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(7);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(8);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		obj.setRatificationStartDate(rs.getDate(9));
		obj.setCreationTimestamp(rs.getTimestamp(10));
		obj.setCreationUserID(rs.getLong(11));
		obj.setSystemUserID(rs.getLong(12));
		obj.setTimestamp(rs.getTimestamp(13));
	}
}
