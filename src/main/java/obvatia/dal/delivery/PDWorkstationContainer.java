/*
 * Maps WORKSTATIONCONTAINER rows, each linking a container to a workstation with a creation time
 * and a new-item flag, to WorkstationContainer objects through the base class's statements set in
 * the constructor. bindColumns and readColumns hold the column order of SELECT and serve create,
 * store, loadInfo and every query. Each row's container and workstation are loaded in full through
 * their own persistence delegates, so a query of n rows makes up to 2n further loads. The private
 * select and execute run on the current transaction's connection. Container content bundles come
 * from the injected PDContainerContentBundle.
 */
package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.WorkstationContainer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDContainerContentBundle;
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
 * The persistence delegate for {@link WorkstationContainer} objects (table WORKSTATIONCONTAINER).
 */
@Repository
public class PDWorkstationContainer extends PersistenceDelegate<WorkstationContainer> {

	private static final String SELECT = "select WORKSTATIONCONTAINER_ID, CREATIONTIMESTAMP, CONTAINER_ID, WORKSTATION_ID, NEWITEM, SYSTEMUSER_ID, TIMESTAMP from WORKSTATIONCONTAINER";

	public PDWorkstationContainer() {
		TABLENAME = "WORKSTATIONCONTAINER";
		TABLENAME_ID = "WORKSTATIONCONTAINER_ID";
		LOAD = SELECT + " where WORKSTATIONCONTAINER_ID = ?";
		// getParams(7) gives the ID's placeholder plus the six columns that bindColumns fills from
		// index 2.
		CREATE = "insert into WORKSTATIONCONTAINER (WORKSTATIONCONTAINER_ID, CREATIONTIMESTAMP, CONTAINER_ID, WORKSTATION_ID, NEWITEM, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		// The ID is the seventh placeholder, which is the index bindColumns returns when it starts
		// at 1.
		STORE = "update WORKSTATIONCONTAINER set CREATIONTIMESTAMP = ?, CONTAINER_ID = ?, WORKSTATION_ID = ?, NEWITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONCONTAINER_ID = ?";
		REMOVE = "delete from WORKSTATIONCONTAINER where WORKSTATIONCONTAINER_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, WorkstationContainer obj, long sysUserID, int idx) throws SQLException {
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		// A missing container or workstation is written as a NUMERIC NULL rather than calling
		// getID on null.
		if (obj.getContainer() != null) {
			stmt.setLong(idx++, obj.getContainer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getWorkstation() != null) {
			stmt.setLong(idx++, obj.getWorkstation().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The flag is stored as 'Y' or 'N'; readColumns treats only 'Y' as true, so NULL or any
		// other text comes back false.
		stmt.setString(idx++, obj.isNewItem() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is the server's clock at binding time; the object's own timestamp is not
		// changed.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, WorkstationContainer obj) throws SQLException, ServerArchipelException {
		// Column 1, the ID, is already in the object, so reading starts at 2.
		int idx = 2;
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		long containerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setContainer(new Container(containerID));
			// The container is loaded at once, one extra query per row, so callers get its data
			// and getWorkstationContainersInProgress can use its ID.
			getPersistenceDelegateByPO(Container.class).loadInfo(obj.getContainer());
		}
		long workstationID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWorkstation(new Workstation(workstationID));
			getPersistenceDelegateByPO(Workstation.class).loadInfo(obj.getWorkstation());
		}
		obj.setNewItem("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, WorkstationContainer obj, long sysUserID) throws Exception {
		// The ID is drawn and set on the object before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "WORKSTATIONCONTAINER");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkstationContainer obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row means the ID is gone; it is raised as an SQLException
		// rather than ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkstationContainer obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("WORKSTATIONCONTAINER " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed; the passed-in statement stays open.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WorkstationContainer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are bound only when they produced a where clause; rows come back in ID
		// order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by WORKSTATIONCONTAINER_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<WorkstationContainer> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkstationContainer> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Parameters always start at 1, so callers pass either criteria or parameters, not
			// both.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkstationContainer obj = new WorkstationContainer(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if that returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Runs an insert, update or delete with the given parameters; returns the number of rows. */
	private int execute(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			// Returns the number of affected rows.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Reached only after a handled failure, which then reads as if no row changed.
		return 0;
	}


	/**
	 * Used only by getWorkstationContainersInProgress when bundles are asked for. It is set by the
	 * autowired setter after construction, not by the constructor.
	 */
	private PDContainerContentBundle pdContainerContentBundle;

	@org.springframework.beans.factory.annotation.Autowired
	public void setPdContainerContentBundle(PDContainerContentBundle pdContainerContentBundle) {
		this.pdContainerContentBundle = pdContainerContentBundle;
	}

	public void disconnectContainerFromWorkstation(long containerID) throws ServerArchipelException {
		// Removes the container's rows at every workstation, not just one; finding no row is not
		// an error.
		execute("delete from WORKSTATIONCONTAINER where CONTAINER_ID = ?", containerID);
	}

	public boolean isContainerLinkedToWorkstationContainer(long containerID) throws ServerArchipelException {
		// True when any row references the container; each matching row is still read in full,
		// with its container and workstation loaded.
		return !select(SELECT + " where CONTAINER_ID = ?", null, containerID).isEmpty();
	}

	/** The container at a workstation that holds the bundle, or null. */
	public WorkstationContainer getWorkstationContainerByUniqueBundleID(long uniqueBundleID) throws ServerArchipelException {
		// The subquery finds the containers that hold the bundle. There is no order by, so when
		// several rows match, which one comes first is up to the database.
		List<WorkstationContainer> result = select(SELECT + " where CONTAINER_ID in"
				+ " (select CCB.CONTAINER_ID from CONTAINERCONTENTBUNDLE CCB where CCB.UNIQUEBUNDLE_ID = ?)", null, uniqueBundleID);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * The containers being filled at the workstation, with their bundles when asked.
	 */
	public List<WorkstationContainer> getWorkstationContainersInProgress(long workstationID, boolean loadContainerContentBundles) throws ServerArchipelException {
		// Rows come oldest first, by creation time.
		List<WorkstationContainer> result = select(SELECT + " where WORKSTATION_ID = ? order by CREATIONTIMESTAMP", null, workstationID);
		if (loadContainerContentBundles) {
			for (WorkstationContainer workstationContainer : result) {
				// Rows without a container are skipped; every other container gets its bundles
				// through a separate query.
				if (workstationContainer.getContainer() != null) {
					workstationContainer.getContainer().setContainerContentBundles(
							pdContainerContentBundle.getContainerContentBundlesForContainer(workstationContainer.getContainer().getID()));
				}
			}
		}
		return result;
	}

	/** Removes the containers of the workstation that have been outscanned (stay 2/20) since. */
	public void removeWorkstationContainersWithWrongStay(long workstationID) throws ServerArchipelException {
		// A single statement deletes only this workstation's rows whose container now has a stay
		// with STAYTYPE 2 and STAYNR 20; other rows stay.
		execute("delete from WORKSTATIONCONTAINER WC where WC.WORKSTATION_ID = ? and exists (select 1 from CONTAINER C"
				+ " where C.CONTAINER_ID = WC.CONTAINER_ID and C.STAY_ID in (select S.STAY_ID from STAY S where S.STAYTYPE = 2 and S.STAYNR = 20))",
				workstationID);
	}
}
