/*
 * Persists WeightOverride objects in WEIGHTOVERRIDE through the create, store, load and remove
 * statements that the constructor sets up for PersistenceDelegate. bind and read both walk the
 * FIELDS columns in the same order from a given index and return the next index, which keeps the
 * insert, update and select placeholders and columns aligned. Changing a column therefore means
 * changing FIELDS, STORE, bind and read together.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Container;
import obvatia.bl.scan.WeightOverride;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for WEIGHTOVERRIDE: a real weight that a user put in the place of a container's calculated weight. */
@Repository
public class PDWeightOverride extends PersistenceDelegate<WeightOverride> {

	/**
	 * Nine columns; CREATE puts the ID in front of them, which is why it asks getParams for 10
	 * placeholders.
	 */
	static final String FIELDS = "CALCULATEDWEIGHT, REALWEIGHT, CUSTOMER_ID, CONTAINER_ID, OVERRIDETIMESTAMP, OVERRIDEUSER_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDWeightOverride() {
		CREATE = "insert into WEIGHTOVERRIDE (WEIGHTOVERRIDE_ID, " + FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update WEIGHTOVERRIDE set CALCULATEDWEIGHT = ?, REALWEIGHT = ?, CUSTOMER_ID = ?, CONTAINER_ID = ?, OVERRIDETIMESTAMP = ?, OVERRIDEUSER_ID = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHTOVERRIDE_ID = ?";
		LOAD = "select WEIGHTOVERRIDE_ID, " + FIELDS + " from WEIGHTOVERRIDE where WEIGHTOVERRIDE_ID = ?";
		REMOVE = "delete from WEIGHTOVERRIDE where WEIGHTOVERRIDE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WeightOverride po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the transaction's connection and is set on the
		// object only after executeUpdate returns, so a failed insert leaves po's ID untouched.
		long id = getTableNextID(Transaction.getConnection(), "WEIGHTOVERRIDE");
		stmt.setLong(1, id);
		// bind fills positions 2 to 10, after the ID at position 1.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeightOverride po, long sysUserID) throws Exception {
		// Binding from 1 ends at 10, the position of STORE's WEIGHTOVERRIDE_ID condition.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update that matches no row is reported as an SQLException with vendor code 1403, the
		// same error loadInfo raises for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * SYSTEMUSER_ID is the caller's sysUserID and TIMESTAMP is the current time; both are written
	 * on every create and store, whatever po holds.
	 */
	private static int bind(PreparedStatement stmt, int idx, WeightOverride po, long sysUserID) throws SQLException {
		stmt.setDouble(idx++, po.getCalculatedWeight());
		stmt.setDouble(idx++, po.getRealWeight());
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomer()));
		stmt.setObject(idx++, DbUtils.idOf(po.getContainer()));
		stmt.setTimestamp(idx++, po.getOverrideTimestamp());
		stmt.setObject(idx++, DbUtils.idOf(po.getOverrideUser()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWorkstation()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, WeightOverride po) throws SQLException {
		po.setCalculatedWeight(rs.getDouble(idx++));
		po.setRealWeight(rs.getDouble(idx++));
		// Nullable foreign keys are read with getLong, which gives 0 for SQL null, so wasNull
		// decides between null and a reference object that carries only the ID.
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long containerID = rs.getLong(idx++);
		po.setContainer(rs.wasNull() ? null : new Container(containerID));
		po.setOverrideTimestamp(rs.getTimestamp(idx++));
		long overrideUserID = rs.getLong(idx++);
		po.setOverrideUser(rs.wasNull() ? null : new SysUserProfile(overrideUserID));
		long workstationID = rs.getLong(idx++);
		po.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeightOverride po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID already known, so reading starts at 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WeightOverride> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null from getSQLWhere means there are no conditions, so the where keyword is left out.
		return query("select WEIGHTOVERRIDE_ID, " + FIELDS + " from WEIGHTOVERRIDE" + (where == null ? "" : " where " + where) + " order by WEIGHTOVERRIDE_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<WeightOverride> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WeightOverride> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// doBindVariables fills the criteria's placeholders first, and params continue after
			// getNoConditions() of them; this relies on each condition using one placeholder.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WeightOverride po = new WeightOverride(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle; the statement and result set are closed
			// in finally either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
