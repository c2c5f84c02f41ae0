/*
 * Maps compartment weight limits between MACHINECOMPARTMENTLIMIT rows and MachineCompartmentLimit
 * objects for the PDPOChild base class, where each limit is a child of one compartment. The
 * constructor gives the insert, update and delete SQL to the base. loadAll, load and createOrStore
 * read or bind columns in the fixed order those SQL strings list them. Every query runs on the
 * connection from Transaction.getConnection, so all of them share its transaction.
 * getColorForWeight uses the same rows to choose a color band for a weight.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.MachineCompartmentLimit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDMachineCompartmentLimit extends PDPOChild<MachineCompartmentLimit> {
	/**
	 * Also sets the inherited LOCK_AND_GET_UPD_INFO to a SELECT ... FOR UPDATE of the user and
	 * timestamp columns, which locks the row while it is read.
	 */
	public PDMachineCompartmentLimit() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Returns every limit whose MACHINECOMPARTMENT_ID equals parentID. The SQL has no ORDER BY, so
	 * the list follows the order the database returns.
	 */
	@Override
	public ArrayList<MachineCompartmentLimit> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<MachineCompartmentLimit> al = null;

		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<MachineCompartmentLimit>();
			while (rs.next()) {
				long id = rs.getLong(1);
				int i = 1;
				// Column 1 is the ID already read above, so the remaining columns are read from
				// index 2 in the order getSQLSelectAll lists them.
				i++;
				MachineCompartmentLimit machinecompartmentlimit = new MachineCompartmentLimit(id);
				// The compartment is built from its ID only; none of its other fields are loaded
				// here.
				MachineCompartment compartment = new MachineCompartment(rs.getLong(i++));
				
				machinecompartmentlimit.setCompartment(compartment);
				machinecompartmentlimit.setLowerWeightLimit(rs.getInt(i++));
				machinecompartmentlimit.setColor(rs.getString(i++));

				machinecompartmentlimit.setSystemUserID(rs.getLong(i++));
				machinecompartmentlimit.setTimestamp(rs.getTimestamp(i++));
				al.add(machinecompartmentlimit);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	/**
	 * Fills the given object in place from the row that matches its ID. Column 1 is skipped
	 * because the ID is already known.
	 */
	@Override
	public void load(MachineCompartmentLimit machinecompartmentlimit) throws ServerArchipelException {
		int i = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, machinecompartmentlimit.getID());			
			i++;
			rs = stmt.executeQuery();
			if (rs.next()) {
				i = 2;
				machinecompartmentlimit.setCompartment(new MachineCompartment(rs.getLong(i++)));				
				machinecompartmentlimit.setLowerWeightLimit(rs.getInt(i++));
				machinecompartmentlimit.setColor(rs.getString(i++));
				machinecompartmentlimit.setSystemUserID(rs.getLong(i++));
				machinecompartmentlimit.setTimestamp(rs.getTimestamp(i++));
			} else {
				// When no row matches, this raises a SQLException with vendor code 1403.
				// ExceptionHandlerServer.handle receives it like any other failure in the try
				// block.
				throw new SQLException("", "", 1403);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Binds parameters for the insert or update SQL that the base class passes in, so the binding
	 * order must match those strings. On insert the new ID is bound first; on update it is bound
	 * last to fill the WHERE clause. Returns the new ID on insert and 0 on update.
	 */
	private long createOrStore(PreparedStatement stmt, MachineCompartmentLimit machinecompartmentlimit,
			long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int i = 1;
		if (createOperation) {
			try {
				// The new ID comes from getTableNextID and is set on the object before binding, so
				// the caller sees the assigned ID.
				id = getTableNextID(Transaction.getConnection(), "MACHINECOMPARTMENTLIMIT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			machinecompartmentlimit.setID(id);
			stmt.setLong(i, machinecompartmentlimit.getID());
			i++;
		}
		
		stmt.setLong(i++, machinecompartmentlimit.getCompartment().getID());
		stmt.setInt(i++, machinecompartmentlimit.getLowerWeightLimit());
		stmt.setString(i++, machinecompartmentlimit.getColor());
		stmt.setLong(i++, sysUserID);
		// The stored timestamp is the current local time, not the value held on the object.
		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		

		if (!createOperation)
			stmt.setLong(i++, machinecompartmentlimit.getID());

		int rows = stmt.executeUpdate();
		// An update that matches no row, for example because the row was deleted, raises a
		// SQLException with vendor code 1403.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		return id;
	}

	/**
	 * parentID is not used; the compartment is taken from the object itself.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, MachineCompartmentLimit machinecompartmentlimit, long sysUserID)
			throws SQLException {
		return createOrStore(stmt, machinecompartmentlimit, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, MachineCompartmentLimit machinecompartmentlimit, long sysUserID)
			throws SQLException {
		createOrStore(stmt, machinecompartmentlimit, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		MachineCompartmentLimit machinecompartmentlimit = (MachineCompartmentLimit) po;
		return machinecompartmentlimit.getCompartment().getID();
	}
	
	/**
	 * Deletes every limit of one compartment in the current transaction. Only the statement is
	 * closed, so the connection stays open.
	 */
	public void removeAllCompartmentLimits(long compartmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement("DELETE FROM MACHINECOMPARTMENTLIMIT WHERE MACHINECOMPARTMENT_ID = ?");
			stmt.setLong(1, compartmentID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	private static String getSQLSelectAll() {
		return " select " + "MACHINECOMPARTMENTLIMIT_ID, " + "MACHINECOMPARTMENT_ID, " + "LOWERWEIGHTLIMIT, "
				+ "COLOR, " + "SYSTEMUSER_ID, " + "TIMESTAMP " + " from " + "MACHINECOMPARTMENTLIMIT "
				+ " where MACHINECOMPARTMENT_ID = ?";
	}

	private static String getSQLSelectOneRecord() {
		return " select " + "MACHINECOMPARTMENTLIMIT_ID, " + "MACHINECOMPARTMENT_ID, " + "LOWERWEIGHTLIMIT, "
				+ "COLOR, " + "SYSTEMUSER_ID, " + "TIMESTAMP " + " from " + "MACHINECOMPARTMENTLIMIT "
				+ " where MACHINECOMPARTMENTLIMIT_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into " + "MACHINECOMPARTMENTLIMIT " + " (MACHINECOMPARTMENTLIMIT_ID, "
				+ "MACHINECOMPARTMENT_ID, " + "LOWERWEIGHTLIMIT, " + "COLOR, " + "SYSTEMUSER_ID, " + "TIMESTAMP "
				+ ") " + " values ( " + getParams(6) + " )";
	}

	private static String getSQLUpdate() {
		return " update " + "MACHINECOMPARTMENTLIMIT " + " set " + " MACHINECOMPARTMENT_ID = ?, "
				+ "LOWERWEIGHTLIMIT = ?, " + "COLOR = ?, "
				+ "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? " + " where MACHINECOMPARTMENTLIMIT_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete " + "from " + "MACHINECOMPARTMENTLIMIT " + "where MACHINECOMPARTMENTLIMIT_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return " select " + "SYSTEMUSER_ID, " + "TIMESTAMP " + "from " + "MACHINECOMPARTMENTLIMIT"
				+ " where MACHINECOMPARTMENTLIMIT_ID = ? " + "for update ";
	}

	/**
	 * Returns the color of the limit with the highest LOWERWEIGHTLIMIT that is not above the
	 * weight, or null when no limit qualifies. Example: with limits 0, 10 and 20 and a weight of
	 * 15.7, the cast gives 15. Rows 10 and 0 match, and the descending order puts 10 first.
	 */
	public String getColorForWeight(long machineCompartmentID, double weight) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String result = null;
		String sqlStatement = "select L.COLOR " + 
				"  from MACHINECOMPARTMENTLIMIT L " + 
				" where L.MACHINECOMPARTMENT_ID = ? " + 
				"   and L.LOWERWEIGHTLIMIT <= ? " + 
				" order by L.LOWERWEIGHTLIMIT desc";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, machineCompartmentID);
			// The cast drops the fraction, so a weight of 9.99 is compared as 9.
			stmt.setLong(2, (long) weight);
			rs = stmt.executeQuery();
			// Only the first row is read; the break stops the loop after it.
			while (rs.next()) {
				result = rs.getString(1);
				break;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
}
