/*
 * Stores and reads how many containers of a container type were picked up from a customer on a
 * route control, one PICKEDUPCONTAINERS row per record. The constructor fills the inherited
 * statement strings. create, store and loadInfo bind their prepared statements by position through
 * bindColumns and readColumns, which follow the column order of SELECT. References are written as
 * IDs and read back as new objects that carry only their ID. Every write stamps the row with the
 * given system user and the current time.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PickedUpContainers;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link PickedUpContainers} objects (table PICKEDUPCONTAINERS).
 */
@Repository
public class PDPickedUpContainers extends PersistenceDelegate<PickedUpContainers> {

	/**
	 * Column 1 is the ID; readColumns reads the other six from index 2 in this order.
	 */
	private static final String SELECT = "select PICKEDUPCONTAINERS_ID, ROUTECONTROL_ID, CUSTOMER_ID, CONTAINERTYPE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from PICKEDUPCONTAINERS";

	public PDPickedUpContainers() {
		TABLENAME = "PICKEDUPCONTAINERS";
		TABLENAME_ID = "PICKEDUPCONTAINERS_ID";
		LOAD = SELECT + " where PICKEDUPCONTAINERS_ID = ?";
		CREATE = "insert into PICKEDUPCONTAINERS (PICKEDUPCONTAINERS_ID, ROUTECONTROL_ID, CUSTOMER_ID, CONTAINERTYPE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		// The ID is the last placeholder, at the index bindColumns returns when it starts at 1,
		// which is 7.
		STORE = "update PICKEDUPCONTAINERS set ROUTECONTROL_ID = ?, CUSTOMER_ID = ?, CONTAINERTYPE_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKEDUPCONTAINERS_ID = ?";
		REMOVE = "delete from PICKEDUPCONTAINERS where PICKEDUPCONTAINERS_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PickedUpContainers obj, long sysUserID, int idx) throws SQLException {
		// setObject with Types.NUMERIC gives the driver a type for the ID from DbUtils.idOf, so
		// that ID can be bound even when it is null.
		stmt.setObject(idx++, DbUtils.idOf(obj.getRouteControl()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCustomer()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getContainerType()), Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, sysUserID);
		// Always the current time, not the object's timestamp.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PickedUpContainers obj) throws SQLException {
		int idx = 2;
		// getLong gives 0 for a NULL column, so wasNull decides whether a reference is set. On
		// NULL the object keeps whatever it already had.
		long routeControlID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			// Only the ID is filled in; the route control's other data is not loaded here.
			obj.setRouteControl(new RouteControl(routeControlID));
		}
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		long containerTypeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setContainerType(new ContainerType(containerTypeID));
		}
		obj.setQuantity(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, PickedUpContainers obj, long sysUserID) throws Exception {
		// The new ID is set on the object before binding, so the object carries the same ID as the
		// inserted row.
		long id = getTableNextID(Transaction.getConnection(), "PICKEDUPCONTAINERS");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickedUpContainers obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means no row has this ID. This is reported as an SQLException with error
		// code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickedUpContainers obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// If the ID is missing, NoDataFoundException is thrown. Only the result set is closed
			// here; the statement stays with the caller.
			if (!rs.next()) {
				throw new NoDataFoundException("PICKEDUPCONTAINERS " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PickedUpContainers> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Criteria are passed on only when they produced a where clause; rows are ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PICKEDUPCONTAINERS_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<PickedUpContainers> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PickedUpContainers> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PickedUpContainers obj = new PickedUpContainers(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer. If it returns without throwing, the rows read
			// so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Sets the quantity of the picked-up containers (creates the row when it is new). */
	public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
		// The quantity is set first so that whichever write follows saves it.
		pickedUpContainers.setQuantity(quantity);
		// An ID above 0 marks a row that already exists and is updated; otherwise a new row is
		// created.
		if (pickedUpContainers.getID() > 0) {
			store(pickedUpContainers);
		} else {
			create(pickedUpContainers);
		}
	}
}
