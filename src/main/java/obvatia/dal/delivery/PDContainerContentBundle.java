/*
 * Maps rows of CONTAINERCONTENTBUNDLE, each linking one unique bundle to one container, to and
 * from ContainerContentBundle objects, and runs the deletes and lookups keyed by container, bundle
 * or workstation. The constructor fills the inherited statement fields; create, store and loadInfo
 * get a prepared statement and fill or read it through bindColumns and readColumns, which both
 * follow the column order of SELECT. Every statement runs on Transaction.getConnection(). In
 * select, execute and getDistinctBundleCombinations, failures go to ExceptionHandlerServer; if it
 * returns without throwing, the caller gets an empty list or 0.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerContentBundle;
import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ContainerBundleDTO;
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
 * The persistence delegate for {@link ContainerContentBundle} objects (table CONTAINERCONTENTBUNDLE).
 */
@Repository
public class PDContainerContentBundle extends PersistenceDelegate<ContainerContentBundle> {

	/**
	 * The ID is column 1 and readColumns starts at 2, so a new column must go in the same position
	 * here, in CREATE, STORE, bindColumns and readColumns.
	 */
	private static final String SELECT = "select CONTAINERCONTENTBUNDLE_ID, CREATIONTIMESTAMP, UNIQUEBUNDLE_ID, CONTAINER_ID, SYSTEMUSER_ID, TIMESTAMP from CONTAINERCONTENTBUNDLE";

	public PDContainerContentBundle() {
		TABLENAME = "CONTAINERCONTENTBUNDLE";
		TABLENAME_ID = "CONTAINERCONTENTBUNDLE_ID";
		LOAD = SELECT + " where CONTAINERCONTENTBUNDLE_ID = ?";
		// Parameter 1 is the ID set by create; bindColumns fills parameters 2 to 6.
		CREATE = "insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CREATIONTIMESTAMP, UNIQUEBUNDLE_ID, CONTAINER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		// The ID comes last here, so store binds the columns from index 1 and puts the ID at the
		// index bindColumns returns.
		STORE = "update CONTAINERCONTENTBUNDLE set CREATIONTIMESTAMP = ?, UNIQUEBUNDLE_ID = ?, CONTAINER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERCONTENTBUNDLE_ID = ?";
		REMOVE = "delete from CONTAINERCONTENTBUNDLE where CONTAINERCONTENTBUNDLE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ContainerContentBundle obj, long sysUserID, int idx) throws SQLException {
		// Starting at 2 (create), this binds 2 to 6 and returns 7; starting at 1 (store), it binds
		// 1 to 5 and returns 6.
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		if (obj.getUniqueBundle() != null) {
			stmt.setLong(idx++, obj.getUniqueBundle().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getContainer() != null) {
			stmt.setLong(idx++, obj.getContainer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The user and modification time are written from the caller's sysUserID and the current
		// clock, not from the object, and the object's own fields are not updated here.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ContainerContentBundle obj) throws SQLException, ServerArchipelException {
		// Column 1 is the ID, which callers have already set on obj.
		int idx = 2;
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		// getLong gives 0 for SQL NULL, so wasNull is what separates a missing link from ID 0.
		long uniqueBundleID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setUniqueBundle(new UniqueBundle(uniqueBundleID));
			// The unique bundle is loaded fully through its own delegate, one extra query per row,
			// while the container below gets only its ID.
			getPersistenceDelegateByPO(UniqueBundle.class).load(obj.getUniqueBundle());
		}
		long containerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setContainer(new Container(containerID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ContainerContentBundle obj, long sysUserID) throws Exception {
		// The ID is set on obj before the insert runs, so obj keeps it even if execute fails.
		long id = getTableNextID(Transaction.getConnection(), "CONTAINERCONTENTBUNDLE");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContainerContentBundle obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means no row has this ID; this is reported as an SQLException with error
		// code 1403 and an empty message and state.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerContentBundle obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// Only the result set is closed here; the statement belongs to the caller.
			if (!rs.next()) {
				throw new NoDataFoundException("CONTAINERCONTENTBUNDLE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ContainerContentBundle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where clause means no criteria, so sc is not passed and no bind variables are
		// set.
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CONTAINERCONTENTBUNDLE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<ContainerContentBundle> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContainerContentBundle> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Positional parameters are bound from index 1; callers here pass either criteria or
			// parameters, never both.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row builds a fresh object from column 1, so readColumns sees an object that
				// already has its ID.
				ContainerContentBundle obj = new ContainerContentBundle(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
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
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}


	public List<ContainerContentBundle> getContainerContentBundlesForContainer(long containerID) throws ServerArchipelException {
		// Oldest link first, by creation time.
		return select(SELECT + " where CONTAINER_ID = ? order by CREATIONTIMESTAMP", null, containerID);
	}

	public boolean existsBundleContentForContainer(long containerID) throws ServerArchipelException {
		// This loads every row, including its unique bundle, just to test for one.
		return !getContainerContentBundlesForContainer(containerID).isEmpty();
	}

	public void deleteContainerContentBundleForContainer(long containerID) throws ServerArchipelException {
		execute("delete from CONTAINERCONTENTBUNDLE where CONTAINER_ID = ?", containerID);
	}

	public void removeContainerContentBundlesFromContainer(long containerID) throws ServerArchipelException {
		deleteContainerContentBundleForContainer(containerID);
	}

	/** Removes the bundle from every container that holds it. */
	public void deleteContainerContentBundles(long uniqueBundleID) throws ServerArchipelException {
		execute("delete from CONTAINERCONTENTBUNDLE where UNIQUEBUNDLE_ID = ?", uniqueBundleID);
	}

	public void disconnectUniqueBundleFromContainer(long uniqueBundleID, long containerID) throws ServerArchipelException {
		// The container ID goes first to match the placeholder order, even though the method takes
		// the bundle ID first.
		execute("delete from CONTAINERCONTENTBUNDLE where CONTAINER_ID = ? and UNIQUEBUNDLE_ID = ?", containerID, uniqueBundleID);
	}

	/**
	 * Removes, from the containers being filled at the workstation, the bundles whose stay is no
	 * longer the stay of their container.
	 */
	public void removeContainerContentBundlesWithWrongStay(long workstationID) throws ServerArchipelException {
		// Only containers listed for the workstation in WORKSTATIONCONTAINER are touched; a link
		// is deleted when its bundle's STAY_ID differs from its container's STAY_ID, and a link
		// where either stay is NULL is kept, since <> is not true there.
		execute("delete from CONTAINERCONTENTBUNDLE CCB where CCB.CONTAINER_ID in"
				+ " (select WC.CONTAINER_ID from WORKSTATIONCONTAINER WC where WC.WORKSTATION_ID = ?)"
				+ " and exists (select 1 from UNIQUEBUNDLE UB join CONTAINER C on C.CONTAINER_ID = CCB.CONTAINER_ID"
				+ " where UB.UNIQUEBUNDLE_ID = CCB.UNIQUEBUNDLE_ID and UB.STAY_ID <> C.STAY_ID)", workstationID);
	}

	/**
	 * The bundles in the container grouped by product, size and finishing method: the quantity of
	 * garments, the number of bundles, and the customer owned and new garments among them.
	 */
	public List<ContainerBundleDTO> getDistinctBundleCombinations(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContainerBundleDTO> result = new ArrayList<>();
		try {
			// The inner join leaves out links with no matching bundle; count(*) counts links per
			// group. Example: two bundles of one product, size and method with quantities 5 and 3,
			// the first customer owned and neither new, give quantity 8, bundles 2, COG 5, new 0.
			stmt = con.prepareStatement("select UB.PRODUCT_LINK_ID, UB.SIZEDEFINITION_LINK_ID, UB.FINISHINGMETHOD_ID, sum(UB.QUANTITY), count(*),"
					+ " sum(case when UB.CUSTOMEROWNED = 'Y' then UB.QUANTITY else 0 end),"
					+ " sum(case when UB.NEWITEM = 'Y' then UB.QUANTITY else 0 end)"
					+ " from CONTAINERCONTENTBUNDLE CCB join UNIQUEBUNDLE UB on UB.UNIQUEBUNDLE_ID = CCB.UNIQUEBUNDLE_ID"
					+ " where CCB.CONTAINER_ID = ?"
					+ " group by UB.PRODUCT_LINK_ID, UB.SIZEDEFINITION_LINK_ID, UB.FINISHINGMETHOD_ID"
					+ " order by UB.PRODUCT_LINK_ID, UB.SIZEDEFINITION_LINK_ID, UB.FINISHINGMETHOD_ID");
			stmt.setLong(1, containerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				ContainerBundleDTO dto = new ContainerBundleDTO();
				// getLong and getInt give 0 for NULL, so a NULL product, size or method is
				// reported as 0.
				dto.setProductLinkID(rs.getLong(idx++));
				dto.setSizeDefinitionLinkID(rs.getLong(idx++));
				dto.setFinishingMethodID(rs.getLong(idx++));
				dto.setQuantity(rs.getInt(idx++));
				dto.setScannedBundles(rs.getInt(idx++));
				dto.setQtyCOG(rs.getInt(idx++));
				dto.setQtyNewItem(rs.getInt(idx));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A container with no bundles gives an empty list.
		return result;
	}
}
