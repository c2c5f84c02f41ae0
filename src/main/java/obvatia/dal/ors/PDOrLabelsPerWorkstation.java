/*
 * Maps rows of ORLABELSPERWORKSTATION to OrLabelsPerWorkstation objects and changes label rows by
 * workstation and product key. create and store bind their values through bindColumns, and
 * loadInfo and select read rows through readColumns, so all three statements must keep one column
 * order. WORKSTATION_ID is written only on insert, from the session's workstation. It is not part
 * of SELECT or STORE, so it never reaches the object and an update never changes it. The delete
 * and quantity updates by workstation work on the table directly. updateORLabelForWorkstation and
 * removeObject go through the inherited single-row operations.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.ors.SterilizationRun;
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
 * The persistence delegate for {@link OrLabelsPerWorkstation} objects (table ORLABELSPERWORKSTATION).
 */
@Repository
public class PDOrLabelsPerWorkstation extends PersistenceDelegate<OrLabelsPerWorkstation> {

	/**
	 * There are 8 columns with the ID first, and WORKSTATION_ID is absent.
	 */
	private static final String SELECT = "select ORLABELSPERWORKSTATION_ID, PRODUCT_ID, FINISHINGMETHOD_ID, SIZE_ID, STERILIZATIONRUN_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from ORLABELSPERWORKSTATION";

	public PDOrLabelsPerWorkstation() {
		TABLENAME = "ORLABELSPERWORKSTATION";
		TABLENAME_ID = "ORLABELSPERWORKSTATION_ID";
		LOAD = SELECT + " where ORLABELSPERWORKSTATION_ID = ?";
		// Of the 9 placeholders, the ID takes 1, bindColumns fills 2 to 8 and returns 9, and the
		// workstation takes the 9th.
		CREATE = "insert into ORLABELSPERWORKSTATION (ORLABELSPERWORKSTATION_ID, PRODUCT_ID, FINISHINGMETHOD_ID, SIZE_ID, STERILIZATIONRUN_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP, WORKSTATION_ID) values (" + getParams(9) + ")";
		// With 7 columns starting at 1, bindColumns returns 8, which is the placeholder of the ID.
		STORE = "update ORLABELSPERWORKSTATION set PRODUCT_ID = ?, FINISHINGMETHOD_ID = ?, SIZE_ID = ?, STERILIZATIONRUN_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORLABELSPERWORKSTATION_ID = ?";
		REMOVE = "delete from ORLABELSPERWORKSTATION where ORLABELSPERWORKSTATION_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, OrLabelsPerWorkstation obj, long sysUserID, int idx) throws SQLException {
		// The explicit NUMERIC type keeps the binding valid when a value is null.
		stmt.setObject(idx++, DbUtils.idOf(obj.getProduct()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getFinishingMethod()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSize()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSterilizationRun()), Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantity());
		// The caller's sysUserID and the current time are written, not the values the object
		// holds.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, OrLabelsPerWorkstation obj) throws SQLException {
		// Column 1 is the ID, which is already on the object.
		int idx = 2;
		long productID = rs.getLong(idx++);
		// getLong returns 0 for NULL, so wasNull keeps a missing reference unset instead of
		// pointing it at ID 0.
		if (!rs.wasNull()) {
			obj.setProduct(new Product(productID));
		}
		long finishingMethodID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
		}
		long sizeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSize(new SizeDefinition(sizeID));
		}
		long sterilizationRunID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSterilizationRun(new SterilizationRun(sterilizationRunID));
		}
		obj.setQuantity(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// This is index 8, the last column of SELECT.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, OrLabelsPerWorkstation obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ORLABELSPERWORKSTATION");
		stmt.setLong(1, id);
		// The ID is on the object before the insert runs, so it stays there even if the insert
		// fails.
		obj.setID(id);
		// the labels are the session's workstation's, as the labels of the orders (OrsService.addPNLToHashMap)
		stmt.setObject(bindColumns(stmt, obj, sysUserID, 2), DbUtils.idOf(getSession().getWorkstation()), Types.NUMERIC);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OrLabelsPerWorkstation obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// An update that matches no row raises a SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OrLabelsPerWorkstation obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises NoDataFoundException naming the ID.
				throw new NoDataFoundException("ORLABELSPERWORKSTATION " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Any other property name gives null, and the match is case-sensitive.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// the sterilization run, whose labels the approval of a charge prints
		return "sterilizationrun".equals(property) ? "ORLABELSPERWORKSTATION.STERILIZATIONRUN_ID" : null;
	}

	@Override
	public List<OrLabelsPerWorkstation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// A null where clause means there are no criteria, so none are bound. Rows come back in ID
		// order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ORLABELSPERWORKSTATION_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<OrLabelsPerWorkstation> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<OrLabelsPerWorkstation> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// The params bind from index 1, so a call passes either criteria or params.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				OrLabelsPerWorkstation obj = new OrLabelsPerWorkstation(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// The list built so far is returned only if the handler does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Deletes the workstation's labels of the product, size and finishing method. */
	public void deleteForPrintLabels(long workstationID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// All four columns are compared with "=", so rows with a NULL in any of them are not
		// deleted.
		DbUtils.update("delete from ORLABELSPERWORKSTATION where WORKSTATION_ID = ? and PRODUCT_ID = ? and SIZE_ID = ? and FINISHINGMETHOD_ID = ?",
				workstationID, productID, sizeDefinitionID, finishingMethodID);
	}

	/** Sets the quantity of the workstation's labels of the product, size and finishing method still to print. */
	public void updateForPrintLabels(int quantity, long workstationID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Every row matching the workstation and key gets the same quantity.
		DbUtils.update("update ORLABELSPERWORKSTATION set QUANTITY = ? where WORKSTATION_ID = ? and PRODUCT_ID = ? and SIZE_ID = ? and FINISHINGMETHOD_ID = ?",
				quantity, workstationID, productID, sizeDefinitionID, finishingMethodID);
	}

	/** Removes the label row. */
	public void removeObject(PersistentObject po) throws ServerArchipelException {
		// Only the ID of the object is used.
		remove(po.getID());
	}

	/** Stores the changed label row (the initial row is the one that was loaded). */
	public void updateORLabelForWorkstation(OrLabelsPerWorkstation orLabels, OrLabelsPerWorkstation initialOrLabels) throws ServerArchipelException {
		// Copying the loaded ID makes store update the loaded row, whatever ID orLabels carried.
		// Its workstation stays as it was, because STORE does not set it.
		orLabels.setID(initialOrLabels.getID());
		store(orLabels);
	}
}
