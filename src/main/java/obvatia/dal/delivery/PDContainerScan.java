/*
 * Maps container scans to and from CONTAINERSCAN rows and runs the scan queries built on that
 * table. create and store share bindColumns, and loadInfo and select share readColumns, so the
 * column order of SELECT, CREATE and STORE must stay aligned with both. The three private helpers
 * prepare a statement on the transaction's connection, bind positional parameters from index 1,
 * close what they opened, and pass failures to ExceptionHandlerServer. The packing note methods
 * work as a pair: shouldUpdateContainerScanOutscanForPackingNote tests for the same outscans that
 * updateContainerScanOutscanForPackingNote then rewrites.
 */
package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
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
 * The persistence delegate for {@link ContainerScan} objects (table CONTAINERSCAN).
 */
@Repository
public class PDContainerScan extends PersistenceDelegate<ContainerScan> {

	/**
	 * Column 1 is always the ID, which readColumns and select rely on; the remaining columns must
	 * keep the order that bindColumns writes and readColumns reads.
	 */
	private static final String SELECT = "select CONTAINERSCAN_ID, STAY_ID, PREVSTAY_ID, SCANTIMESTAMP, DISTRIBUTIONPOINT_ID, CONTAINER_ID, TRANSACTIONTYPE_ID, BUSINESSUNIT_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP from CONTAINERSCAN";

	/**
	 * Fills the statement strings the base class runs; CREATE puts the ID first and STORE puts it
	 * last, which is why create binds the other columns from index 2 and store from index 1.
	 */
	public PDContainerScan() {
		TABLENAME = "CONTAINERSCAN";
		TABLENAME_ID = "CONTAINERSCAN_ID";
		LOAD = SELECT + " where CONTAINERSCAN_ID = ?";
		CREATE = "insert into CONTAINERSCAN (CONTAINERSCAN_ID, STAY_ID, PREVSTAY_ID, SCANTIMESTAMP, DISTRIBUTIONPOINT_ID, CONTAINER_ID, TRANSACTIONTYPE_ID, BUSINESSUNIT_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		STORE = "update CONTAINERSCAN set STAY_ID = ?, PREVSTAY_ID = ?, SCANTIMESTAMP = ?, DISTRIBUTIONPOINT_ID = ?, CONTAINER_ID = ?, TRANSACTIONTYPE_ID = ?, BUSINESSUNIT_ID = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERSCAN_ID = ?";
		REMOVE = "delete from CONTAINERSCAN where CONTAINERSCAN_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ContainerScan obj, long sysUserID, int idx) throws SQLException {
		// A missing link is written as SQL NULL rather than 0, and readColumns turns that NULL
		// back into an unset link through wasNull.
		if (obj.getStay() != null) {
			stmt.setLong(idx++, obj.getStay().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getPrevStay() != null) {
			stmt.setLong(idx++, obj.getPrevStay().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setTimestamp(idx++, obj.getScanTimestamp());
		if (obj.getDistributionPoint() != null) {
			stmt.setLong(idx++, obj.getDistributionPoint().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getContainer() != null) {
			stmt.setLong(idx++, obj.getContainer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The transaction type has no null branch and is always written as a plain number.
		stmt.setLong(idx++, obj.getTransactionTypeID());
		if (obj.getBusinessUnit() != null) {
			stmt.setLong(idx++, obj.getBusinessUnit().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getWorkstation() != null) {
			stmt.setLong(idx++, obj.getWorkstation().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The audit columns come from the caller's user ID and the current time, not from the
		// object, so every create or store restamps them.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Ten columns are bound: starting from 2 this returns 12 for create, and starting from 1
		// it returns 11, the index where store binds the ID.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ContainerScan obj) throws SQLException {
		// Starts at 2 because column 1, the ID, is already on the object, either from the caller
		// or from the constructor call in select.
		int idx = 2;
		long stayID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull is what separates a missing link from ID 0; on NULL
		// the link is left as the object already had it.
		if (!rs.wasNull()) {
			obj.setStay(new Stay(stayID));
		}
		long prevStayID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPrevStay(new Stay(prevStayID));
		}
		obj.setScanTimestamp(rs.getTimestamp(idx++));
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long containerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setContainer(new Container(containerID));
		}
		obj.setTransactionTypeID(rs.getLong(idx++));
		long businessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setBusinessUnit(new BusinessUnit(businessUnitID));
		}
		long workstationID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWorkstation(new Workstation(workstationID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		// The last column is read without an increment.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ContainerScan obj, long sysUserID) throws Exception {
		// The ID is taken and set on the object before execute runs, so the object carries it even
		// if the insert then fails.
		long id = getTableNextID(Transaction.getConnection(), "CONTAINERSCAN");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContainerScan obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No changed row means no scan with this ID exists, and that case is raised as an
		// SQLException instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerScan obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An unknown ID raises NoDataFoundException; only the first row is read.
			if (!rs.next()) {
				throw new NoDataFoundException("CONTAINERSCAN " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ContainerScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Without criteria no where clause is added and nothing is bound, so every scan is
		// returned, in ID order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CONTAINERSCAN_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<ContainerScan> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContainerScan> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Criteria are bound first and the params then bind from index 1; the callers in this
			// class pass one or the other.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID from column 1 goes through the constructor, and readColumns fills the
				// rest from column 2.
				ContainerScan obj = new ContainerScan(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The first column of the first row of the query with the given parameters, or null. */
	private Object queryValue(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// Only the first column of the first row is used; when the query returns no row the
			// result is null.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** Runs an insert, update or delete with the given parameters; returns the number of rows. */
	private int execute(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			// Returns the affected row count; 0 is returned as well when handle returns after an
			// exception.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/** Outscan transaction type of the containers of a processed packing note. */
	private static final long OUTSCAN_TRANSACTIONTYPE = 545L;

	/**
	 * Creates one scan for each new container, with the given stay, as the first scan of the
	 * container.
	 */
	public void addContainersScanInBatch(List<Container> containers, ContainerType containerType, Stay stay) throws ServerArchipelException {
		// Each scan is created on its own through the inherited create, takes a fresh current
		// timestamp, and gets the business unit of its own container.
		for (Container container : containers) {
			ContainerScan scan = new ContainerScan();
			scan.setContainer(container);
			scan.setStay(stay);
			scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			scan.setBusinessUnit(container.getBusinessUnit());
			create(scan);
		}
	}

	/** The number of containers whose last scan put them at a distribution point of the customer. */
	public long getNrOfInscannedContainersByCustomer(long customerID) throws ServerArchipelException {
		// Counts each container once, and only if its newest scan points at a distribution point
		// of a department of the customer. A container scanned at 10:00 at such a point and at
		// 11:00 elsewhere is not counted; if two of its scans tie on the newest time, distinct
		// keeps it from being counted twice.
		Object count = queryValue("select count(distinct CS.CONTAINER_ID) from CONTAINERSCAN CS"
				+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = CS.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ?"
				+ " and CS.SCANTIMESTAMP = (select max(CS2.SCANTIMESTAMP) from CONTAINERSCAN CS2 where CS2.CONTAINER_ID = CS.CONTAINER_ID)", customerID);
		// A count query normally returns a row; the null check covers queryValue returning none.
		return count == null ? 0 : ((Number) count).longValue();
	}

	public void removeContainerScansForContainerID(long containerID) throws ServerArchipelException {
		// Deletes every scan of the container, whatever its type or stay, and the row count is not
		// returned.
		execute("delete from CONTAINERSCAN where CONTAINER_ID = ?", containerID);
	}

	/**
	 * Whether the containers of the packing note already have an outscan made since the note was
	 * created, which is then updated instead of a new one being made.
	 */
	public boolean shouldUpdateContainerScanOutscanForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Loads the full matching rows only to test for emptiness. An outscan counts when its
		// container is on the note and it was scanned no earlier than the note's creation.
		return !select(SELECT + " where TRANSACTIONTYPE_ID = ? and CONTAINER_ID in"
				+ " (select PNC.CONTAINER_ID from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = ?)"
				+ " and SCANTIMESTAMP >= (select PN.CREATIONTIMESTAMP from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?)",
				null, OUTSCAN_TRANSACTIONTYPE, packingNoteID, packingNoteID).isEmpty();
	}

	/** Moves the outscans of the containers of the packing note to now and to the note's distribution point. */
	public void updateContainerScanOutscanForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Uses the same filter as shouldUpdateContainerScanOutscanForPackingNote, so the same
		// outscans are moved. Parameters follow the placeholders in text order: the new time, the
		// note for the distribution point subquery, the outscan type, then the note twice.
		execute("update CONTAINERSCAN set SCANTIMESTAMP = ?,"
				+ " DISTRIBUTIONPOINT_ID = (select PN.DISTRIBUTIONPOINT_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?)"
				+ " where TRANSACTIONTYPE_ID = ? and CONTAINER_ID in"
				+ " (select PNC.CONTAINER_ID from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = ?)"
				+ " and SCANTIMESTAMP >= (select PN.CREATIONTIMESTAMP from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?)",
				Timestamp.valueOf(LocalDateTime.now()), packingNoteID, OUTSCAN_TRANSACTIONTYPE, packingNoteID, packingNoteID);
	}
}
