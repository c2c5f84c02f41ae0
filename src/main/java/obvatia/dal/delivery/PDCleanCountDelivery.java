/*
 * Maps rows of CLEANCOUNTDELIVERY to CleanCountDelivery objects and back for the inherited create,
 * store, load and remove cycle. It also adds read queries for delivery notes and for the clean
 * count table. The SQL strings set in the constructor, bindColumns and readColumns all share one
 * column order, so a column added to one must be added at the same position in all of them. Writes
 * bind through bindColumns, and every read, single or in a list, goes through readColumns, which
 * fills related objects with their ID only.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link CleanCountDelivery} objects (table CLEANCOUNTDELIVERY).
 */
@Repository
public class PDCleanCountDelivery extends PersistenceDelegate<CleanCountDelivery> {

	/**
	 * Column 1 is always the ID: readColumns starts at column 2, and the callers read or set the
	 * ID themselves.
	 */
	private static final String SELECT = "select CLEANCOUNTDELIVERY_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SCANOUTPOOL, QUANTITY, QUANTITYCOG, DISTRIBUTIONPOINT_ID, STANDARDCOUNT, SOILCOUNT, NOTSOILCOUNT, DELIVERED, DELIVEREDCOG, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP from CLEANCOUNTDELIVERY";

	public PDCleanCountDelivery() {
		TABLENAME = "CLEANCOUNTDELIVERY";
		TABLENAME_ID = "CLEANCOUNTDELIVERY_ID";
		LOAD = SELECT + " where CLEANCOUNTDELIVERY_ID = ?";
		// The 16 placeholders are the ID at index 1, followed by the 15 columns that bindColumns
		// binds from index 2.
		CREATE = "insert into CLEANCOUNTDELIVERY (CLEANCOUNTDELIVERY_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SCANOUTPOOL, QUANTITY, QUANTITYCOG, DISTRIBUTIONPOINT_ID, STANDARDCOUNT, SOILCOUNT, NOTSOILCOUNT, DELIVERED, DELIVEREDCOG, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")";
		// The 15 set columns follow bindColumns' order from index 1, so the ID in the where clause
		// lands at index 16, which is the value bindColumns returns.
		STORE = "update CLEANCOUNTDELIVERY set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SCANOUTPOOL = ?, QUANTITY = ?, QUANTITYCOG = ?, DISTRIBUTIONPOINT_ID = ?, STANDARDCOUNT = ?, SOILCOUNT = ?, NOTSOILCOUNT = ?, DELIVERED = ?, DELIVEREDCOG = ?, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANCOUNTDELIVERY_ID = ?";
		REMOVE = "delete from CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, CleanCountDelivery obj, long sysUserID, int idx) throws SQLException {
		// References are bound with setObject and an explicit NUMERIC type, so the driver gets a
		// SQL type even when the value from DbUtils.idOf is null.
		stmt.setObject(idx++, DbUtils.idOf(obj.getProduct()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSizeDefinition()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getFinishingMethod()), Types.NUMERIC);
		stmt.setInt(idx++, obj.getScanOutPool());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setInt(idx++, obj.getQuantityCOG());
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPoint()), Types.NUMERIC);
		stmt.setInt(idx++, obj.getStandardCount());
		stmt.setInt(idx++, obj.getSoilCount());
		stmt.setInt(idx++, obj.getNotSoilCount());
		stmt.setInt(idx++, obj.getDelivered());
		stmt.setInt(idx++, obj.getDeliveredCOG());
		stmt.setDate(idx++, obj.getDeliveryDate());
		// The audit columns come from the caller's sysUserID and the current time, not from the
		// object, and the object's own timestamp is not updated here. For example, started at
		// index 2 by create this returns 17, and started at 1 by store it returns 16.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, CleanCountDelivery obj) throws SQLException {
		// Starts at 2 because the caller reads column 1, the ID.
		int idx = 2;
		long productID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull decides; a NULL reference leaves the object's
		// field as it was instead of pointing at ID 0.
		if (!rs.wasNull()) {
			obj.setProduct(new Product(productID));
		}
		long sizeDefinitionID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		}
		long finishingMethodID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
		}
		// Numeric columns without a wasNull check read NULL as 0.
		obj.setScanOutPool(rs.getInt(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setQuantityCOG(rs.getInt(idx++));
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		obj.setStandardCount(rs.getInt(idx++));
		obj.setSoilCount(rs.getInt(idx++));
		obj.setNotSoilCount(rs.getInt(idx++));
		obj.setDelivered(rs.getInt(idx++));
		obj.setDeliveredCOG(rs.getInt(idx++));
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// The last column is read without incrementing: index 16, the TIMESTAMP.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, CleanCountDelivery obj, long sysUserID) throws Exception {
		// The ID is taken before the insert and set on the object before binding, so if execute
		// fails the object still carries the new ID.
		long id = getTableNextID(Transaction.getConnection(), "CLEANCOUNTDELIVERY");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanCountDelivery obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row, because the ID is gone, becomes an SQLException with
		// vendor code 1403 and an empty message and state.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanCountDelivery obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row throws NoDataFoundException with the table and ID. Only the result set
			// is closed here, because the statement belongs to the caller.
			if (!rs.next()) {
				throw new NoDataFoundException("CLEANCOUNTDELIVERY " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CleanCountDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// When the criteria give no where clause, null is passed instead of sc, so no variables
		// are bound for a statement without placeholders; rows come in ID order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CLEANCOUNTDELIVERY_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<CleanCountDelivery> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanCountDelivery> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Criteria variables are bound before the positional params; each caller in this class
			// passes one or the other.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row becomes a new object built from the ID in column 1 and then filled by
				// readColumns.
				CleanCountDelivery obj = new CleanCountDelivery(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle; the statement and result set are closed
			// either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The sum of the clean counts delivered on the date to the department's distribution points. */
	public int getAllCleanCountSumForMakeDeliveryNote(Date date, long departmentID) throws ServerArchipelException {
		// Each row adds DELIVERED + DELIVEREDCOG, and a row with either column NULL adds nothing,
		// because SQL sum skips NULL. The long result is cast to int.
		return (int) DbUtils.queryLong(0, "select sum(CCD.DELIVERED + CCD.DELIVEREDCOG) from CLEANCOUNTDELIVERY CCD, DISTRIBUTIONPOINT DP"
				+ " where DP.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = ? and CCD.DELIVERYDATE = ?", departmentID, date);
	}

	/** Whether the distribution point has clean counts on the date that are on a delivery note. */
	public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(Date date, long distributionPointID) throws ServerArchipelException {
		// PACKINGNOTE_ID is used only in this filter; it is not part of SELECT, so loaded objects
		// never carry it.
		return DbUtils.queryLong(0, "select count(*) from CLEANCOUNTDELIVERY where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and PACKINGNOTE_ID is not null",
				distributionPointID, date) > 0;
	}

	/** The clean counts of the distribution point on the date (only those with a quantity, for the completeness check). */
	public List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean fromCompletenessCheck, DistributionPoint distributionPoint, Date deliveryDate,
			long processingBusinessUnitID, long internalBusinessUnitID, long processingPlantDepartmentID, long internalPlantDepartmentID) throws ServerArchipelException {
		// With fromCompletenessCheck, rows whose QUANTITY + QUANTITYCOG is 0 are left out. Rows
		// come ordered by product, then by size definition.
		return select(SELECT + " where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ?" + (fromCompletenessCheck ? " and QUANTITY + QUANTITYCOG > 0" : "")
				+ " order by PRODUCT_ID, SIZEDEFINITION_ID", null, distributionPoint.getID(), deliveryDate);
	}

	/**
	 * The clean counts of the distribution point on the date, with a row (ID 0, quantities 0) for each product of the variations not processed of the date
	 * that has no clean count yet.
	 */
	public List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(boolean fromCompletenessCheck, DistributionPoint distributionPoint, Date deliveryDate,
			long processingBusinessUnitID, long internalBusinessUnitID, long processingPlantDepartmentID, long internalPlantDepartmentID) throws ServerArchipelException {
		// The stored rows come first, in the order of getAllRecordsForCleanCountTable, and the
		// extra rows are appended after them, so the whole list is not sorted by product.
		List<CleanCountDelivery> result = getAllRecordsForCleanCountTable(fromCompletenessCheck, distributionPoint, deliveryDate, processingBusinessUnitID,
				internalBusinessUnitID, processingPlantDepartmentID, internalPlantDepartmentID);
		// A variation is skipped when a clean count exists for the same point, date, product and
		// size definition, whatever the finishing method. Distinct runs over all three columns, so
		// one product and size with two finishing methods gives two rows.
		for (Object[] row : DbUtils.queryRows("select distinct DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID from DELIVERYVARIATIONS DV"
				+ " where DV.DISTRIBUTIONPOINT_ID = ? and DV.DELIVERYDATE = ? and DV.PROCESSED = 'N' and not exists (select 1 from CLEANCOUNTDELIVERY CCD"
				+ " where CCD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID and CCD.DELIVERYDATE = DV.DELIVERYDATE and CCD.PRODUCT_ID = DV.PRODUCT_ID"
				+ " and CCD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID)", distributionPoint.getID(), deliveryDate)) {
			// These rows are built with the no-arg constructor and are not stored here; no count
			// is set on them.
			CleanCountDelivery ccd = new CleanCountDelivery();
			ccd.setDistributionPoint(distributionPoint);
			ccd.setDeliveryDate(deliveryDate);
			ccd.setProduct(new Product(DbUtils.asLong(row[0])));
			ccd.setSizeDefinition(new SizeDefinition(DbUtils.asLong(row[1])));
			ccd.setFinishingMethod(new FinishingMethod(DbUtils.asLong(row[2])));
			result.add(ccd);
		}
		return result;
	}
}
