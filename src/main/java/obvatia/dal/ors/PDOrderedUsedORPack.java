/*
 * Maps ORDEREDUSEDORPACK rows to OrderedUsedORPack objects and back. Each row records a unique
 * item with a web user, a process status, a pack ID code, import and usage dates, an email status
 * and references to location, product and business unit. The constructor supplies the SQL the base
 * class prepares. bindColumns serves create and store, and readColumns serves loadInfo and select,
 * in the eighteen-column order of SELECT. A private execute runs the email status update, and
 * getORServicingBUId resolves which business unit services OR packs for a given one.
 */
package obvatia.dal.ors;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.bl.plant.BusinessUnit;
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link OrderedUsedORPack} objects (table ORDEREDUSEDORPACK).
 */
@Repository
public class PDOrderedUsedORPack extends PersistenceDelegate<OrderedUsedORPack> {

	/**
	 * The ID is column 1; the seventeen columns after it must stay in the same order in the
	 * insert, the update, bindColumns and readColumns.
	 */
	private static final String SELECT = "select ORDEREDUSEDORPACK_ID, UNIQUEITEM_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WEBUSER_ID, PROCESSSTATUS, ORPACKIDCODE, IMPORTDATE, USAGEDATE, ORSERVICINGBU_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, EMAILSTATUS, SYSTEMUSER_ID, TIMESTAMP from ORDEREDUSEDORPACK";

	public PDOrderedUsedORPack() {
		TABLENAME = "ORDEREDUSEDORPACK";
		TABLENAME_ID = "ORDEREDUSEDORPACK_ID";
		LOAD = SELECT + " where ORDEREDUSEDORPACK_ID = ?";
		// getParams(18) gives one placeholder for each of the eighteen columns.
		CREATE = "insert into ORDEREDUSEDORPACK (ORDEREDUSEDORPACK_ID, UNIQUEITEM_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WEBUSER_ID, PROCESSSTATUS, ORPACKIDCODE, IMPORTDATE, USAGEDATE, ORSERVICINGBU_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, EMAILSTATUS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(18) + ")";
		STORE = "update ORDEREDUSEDORPACK set UNIQUEITEM_ID = ?, DISTRIBUTIONPOINT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, WEBUSER_ID = ?, PROCESSSTATUS = ?, ORPACKIDCODE = ?, IMPORTDATE = ?, USAGEDATE = ?, ORSERVICINGBU_ID = ?, CUSTOMER_ID = ?, DELIVERYPOINT_ID = ?, DEPARTMENT_ID = ?, EMAILSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORDEREDUSEDORPACK_ID = ?";
		REMOVE = "delete from ORDEREDUSEDORPACK where ORDEREDUSEDORPACK_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, OrderedUsedORPack obj, long sysUserID, int idx) throws SQLException {
		// The unique item is a plain long and is always written; the references that follow may be
		// absent.
		stmt.setLong(idx++, obj.getUniqueItemID());
		// Each optional reference is written as its ID or, when the object holds none, as a NULL
		// typed NUMERIC; both branches advance the index, so later columns keep their places.
		if (obj.getDistributionPoint() != null) {
			stmt.setLong(idx++, obj.getDistributionPoint().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getProduct() != null) {
			stmt.setLong(idx++, obj.getProduct().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getSizeDefinition() != null) {
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getFinishingMethod() != null) {
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getWebUser() != null) {
			stmt.setLong(idx++, obj.getWebUser().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Process status, pack ID code and the two dates are written as held; the dates are full
		// timestamps.
		stmt.setInt(idx++, obj.getProcessStatus());
		stmt.setString(idx++, obj.getOrPackIDCode());
		stmt.setTimestamp(idx++, obj.getImportDate());
		stmt.setTimestamp(idx++, obj.getUsageDate());
		if (obj.getOrServicingBu() != null) {
			stmt.setLong(idx++, obj.getOrServicingBu().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getCustomer() != null) {
			stmt.setLong(idx++, obj.getCustomer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getDeliveryPoint() != null) {
			stmt.setLong(idx++, obj.getDeliveryPoint().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getDepartment() != null) {
			stmt.setLong(idx++, obj.getDepartment().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Email status is an int; updateEmailStatus later sets it to 1 without going through this
		// method.
		stmt.setInt(idx++, obj.getEmailStatus());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the current time on every insert and update.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, OrderedUsedORPack obj) throws SQLException {
		int idx = 2;
		// The unique item is read as a plain long, so a NULL would become 0; the other references
		// use wasNull and stay unset when NULL.
		obj.setUniqueItemID(rs.getLong(idx++));
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long productID = rs.getLong(idx++);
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
		long webUserID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWebUser(new WEBUser(webUserID));
		}
		obj.setProcessStatus(rs.getInt(idx++));
		obj.setOrPackIDCode(rs.getString(idx++));
		obj.setImportDate(rs.getTimestamp(idx++));
		obj.setUsageDate(rs.getTimestamp(idx++));
		long orServicingBuID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setOrServicingBu(new BusinessUnit(orServicingBuID));
		}
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		long deliveryPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		}
		long departmentID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDepartment(new Department(departmentID));
		}
		obj.setEmailStatus(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	/**
	 * The new ID is bound at index 1 and set on the object before the insert; the data columns
	 * take indexes 2 to 18.
	 */
	@Override
	public long create(PreparedStatement stmt, OrderedUsedORPack obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ORDEREDUSEDORPACK");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OrderedUsedORPack obj, long sysUserID) throws Exception {
		// The data columns fill indexes 1 to 17, and the returned 18 is the where ID; when no row
		// matches, an SQLException with vendor code 1403 is thrown.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OrderedUsedORPack obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("ORDEREDUSEDORPACK " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<OrderedUsedORPack> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// A null where clause reads the whole table without binding; results are ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ORDEREDUSEDORPACK_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<OrderedUsedORPack> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<OrderedUsedORPack> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Parameters start at index 1, so callers pass them only without criteria, as
			// getOrderedUsedORPackIdForWebUser does.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				OrderedUsedORPack obj = new OrderedUsedORPack(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned; the
			// finally block closes the result set and statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Runs an insert, update or delete with the given parameters; returns the number of rows. */
	private int execute(String sqlStatement, Object... params) throws ServerArchipelException {
		// Prepares the statement on the transaction's connection and closes only the statement. If
		// the handler returns instead of throwing, 0 is returned as though no row changed.
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/** The record of the web user for the unique item with the process status, or null. */
	public OrderedUsedORPack getOrderedUsedORPackIdForWebUser(long uniqueItemID, int processStatus, long webUserID) throws ServerArchipelException {
		// Several records can match; the first one returned is used, with no order given.
		List<OrderedUsedORPack> result = select(SELECT + " where UNIQUEITEM_ID = ? and PROCESSSTATUS = ? and WEBUSER_ID = ?", null,
				uniqueItemID, processStatus, webUserID);
		return result.isEmpty() ? null : result.get(0);
	}

	/** Marks the orders as sent by email (email status 1). */
	public void updateEmailStatus(List<OrderedUsedORPack> orders) throws ServerArchipelException {
		// Runs one update per order, setting the object's field before its row; an empty list does
		// nothing. Only EMAILSTATUS changes, so the system user and timestamp keep their stored
		// values, and the number of updated rows is not checked.
		for (OrderedUsedORPack order : orders) {
			order.setEmailStatus(1);
			execute("update ORDEREDUSEDORPACK set EMAILSTATUS = 1 where ORDEREDUSEDORPACK_ID = ?", order.getID());
		}
	}

	/** The OR servicing business unit for the business unit: itself when it services OR packs, else one of its plant's that does; -1 when none. */
	public long getORServicingBUId(long businessUnitID) throws ServerArchipelException {
		// Pairs the given unit OWN with every flagged unit that is OWN itself or shares its plant;
		// the case ordering puts OWN first, then the rest by ID. For unit 5 in plant 2, with
		// flagged units 7 and 9 there, 7 is returned; if 5 is flagged itself, 5 is returned.
		return obvatia.dal.DbUtils.queryLong(-1, "select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU, BUSINESSUNIT OWN where OWN.BUSINESSUNIT_ID = ? and BU.ORSERVICINGBU = 'Y'"
				+ " and (BU.BUSINESSUNIT_ID = OWN.BUSINESSUNIT_ID or BU.PLANT_ID = OWN.PLANT_ID) order by case when BU.BUSINESSUNIT_ID = OWN.BUSINESSUNIT_ID then 0 else 1 end,"
				+ " BU.BUSINESSUNIT_ID", businessUnitID);
	}
}
