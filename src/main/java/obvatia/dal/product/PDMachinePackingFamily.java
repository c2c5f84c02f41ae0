/*
 * Maps MACHINEPACKINGFAMILY rows to MachinePackingFamily objects for the PDPOChild base class;
 * each row links a machine to a packing family and carries a primary flag. The machine is the
 * parent. The constructor gives the insert, update and delete SQL to the base, and createOrStore
 * binds parameters in the column order those strings list. Loading reads the row and then passes
 * the linked objects to genericLoadInfo. Each row has separate creation and last-change user and
 * timestamp columns, and only an insert writes the creation pair.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachinePackingFamily;
import obvatia.bl.product.PackingFamily;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDMachinePackingFamily extends PDPOChild<MachinePackingFamily> {
	/**
	 * Also sets the inherited LOCK_AND_GET_UPD_INFO to a FOR UPDATE select of the user and
	 * timestamp columns, which locks the row while it is read.
	 */
	public PDMachinePackingFamily() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Returns every link of the machine given by parentID. Each row's packing family is passed to
	 * genericLoadInfo, one call per row, but its machine object holds only the ID.
	 */
	@Override
	public ArrayList<MachinePackingFamily> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<MachinePackingFamily> al = null;

		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<MachinePackingFamily>();
			while (rs.next()) {
				long id = rs.getLong(1);
				int i = 1;
				// Skips column 1, the ID already read, so reading starts at MACHINE_ID.
				i++;
				MachinePackingFamily machinePackingFamily = new MachinePackingFamily(id);
				machinePackingFamily.setMachine(new Machine(rs.getLong(i++)));
				PackingFamily packingFamily = new PackingFamily(rs.getLong(i++));
				genericLoadInfo(packingFamily);
				machinePackingFamily.setPackingFamily(packingFamily);
				// Only the exact string Y counts as primary; N, any other value, or null gives
				// false.
				machinePackingFamily.setPrimary("Y".equals(rs.getString(i++)));
				machinePackingFamily.setCreationSystemUserID(rs.getLong(i++));
				machinePackingFamily.setCreationTimestamp(rs.getTimestamp(i++));
				machinePackingFamily.setSystemUserID(rs.getLong(i++));
				// The last column is read without advancing i, because no column follows it.
				machinePackingFamily.setTimestamp(rs.getTimestamp(i));
				al.add(machinePackingFamily);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	/**
	 * Unlike loadAll, this also passes the machine to genericLoadInfo. When no row matches, it
	 * raises a SQLException with vendor code 1403, which goes to ExceptionHandlerServer.handle.
	 */
	@Override
	public void load(MachinePackingFamily machinePackingFamily) throws ServerArchipelException {
		int i = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, machinePackingFamily.getID());
			i++;
			rs = stmt.executeQuery();
			if (rs.next()) {
				i = 2;
				machinePackingFamily.setMachine(new Machine(rs.getLong(i++)));
				genericLoadInfo(machinePackingFamily.getMachine());
				PackingFamily packingFamily = new PackingFamily(rs.getLong(i++));
				genericLoadInfo(packingFamily);
				machinePackingFamily.setPackingFamily(packingFamily);								
				machinePackingFamily.setPrimary("Y".equals(rs.getString(i++)));
				machinePackingFamily.setCreationSystemUserID(rs.getLong(i++));
				machinePackingFamily.setCreationTimestamp(rs.getTimestamp(i++));
				machinePackingFamily.setSystemUserID(rs.getLong(i++));
				machinePackingFamily.setTimestamp(rs.getTimestamp(i++));
			} else {
				throw new SQLException("", "", 1403);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Binds the eight insert parameters or the six update parameters, so the order must follow
	 * getSQLInsert or getSQLUpdate. On insert, the new ID comes first, then the creation user and
	 * time, then the change pair; both pairs get sysUserID and the current time. On update, the
	 * creation pair is skipped, which leaves those columns untouched, and the ID is bound last for
	 * the WHERE clause.
	 */
	private long createOrStore(PreparedStatement stmt, MachinePackingFamily machinePackingFamily,
			long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int i = 1;
		if (createOperation) {
			try {
				// The new ID is set on the object before it is bound, so the caller sees it after
				// create returns.
				id = getTableNextID(Transaction.getConnection(), "MachinePackingFamily");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			machinePackingFamily.setID(id);
			stmt.setLong(i, machinePackingFamily.getID());
			i++;
		}
		stmt.setLong(i++, machinePackingFamily.getMachine().getID());
		stmt.setLong(i++, machinePackingFamily.getPackingFamily().getID());
		stmt.setString(i++, machinePackingFamily.isPrimary() ? "Y" : "N");
		if (createOperation) {
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		}
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation)
			stmt.setLong(i, machinePackingFamily.getID());

		int rows = stmt.executeUpdate();
		// An update that matches no row raises a SQLException with vendor code 1403.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		// This is 0 for an update.
		return id;
	}

	/**
	 * parentID is ignored; the machine is taken from the object itself.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, MachinePackingFamily machinePackingFamily, long sysUserID)
			throws SQLException {
		return createOrStore(stmt, machinePackingFamily, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, MachinePackingFamily machinePackingFamily, long sysUserID)
			throws SQLException {
		createOrStore(stmt, machinePackingFamily, sysUserID, false);
	}

	/**
	 * The parent is the machine, which matches the MACHINE_ID filter in loadAll.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		MachinePackingFamily machinePackingFamily = (MachinePackingFamily) po;
		return machinePackingFamily.getMachine().getID();
	}

	/**
	 * Uses the object's toString as the message text.
	 */
	public String getErrorMessage(PersistentObject po) {
		MachinePackingFamily machinePackingFamily = (MachinePackingFamily) po;
		return machinePackingFamily.toString();
	}

	/**
	 * Deletes every link of one machine in the current transaction. Only the statement is closed
	 * here.
	 */
	public void removeAllPackingFamilies(long machineId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement("delete from MACHINEPACKINGFAMILY where MACHINE_ID = ?");
			stmt.setLong(1, machineId);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The CRLF breaks only lay out the SQL text. The column order here sets the read order in
	 * loadAll and load.
	 */
	private static String getSQLSelectAll() {
		return "select MACHINEPACKINGFAMILY_ID,\r\n" + "       MACHINE_ID,\r\n" + "       PACKINGFAMILY_ID,\r\n"
				+ "       PRIMARY,\r\n" + "       CREATIONSYSTEMUSER_ID,\r\n" + "       CREATIONTIMESTAMP,\r\n"
				+ "       SYSTEMUSER_ID,\r\n" + "       timestamp\r\n" + "  from MACHINEPACKINGFAMILY\r\n"
				+ " where MACHINE_ID = ?";
	}

	private static String getSQLSelectOneRecord() {
		return "select MACHINEPACKINGFAMILY_ID,\r\n" + "       MACHINE_ID,\r\n" + "       PACKINGFAMILY_ID,\r\n"
				+ "       PRIMARY,\r\n" + "       CREATIONSYSTEMUSER_ID,\r\n" + "       CREATIONTIMESTAMP,\r\n"
				+ "       SYSTEMUSER_ID,\r\n" + "       timestamp\r\n" + "  from MACHINEPACKINGFAMILY\r\n"
				+ " where MACHINEPACKINGFAMILY_ID = ?";
	}
                                        
	private static String getSQLInsert() {
		return "insert into MACHINEPACKINGFAMILY\r\n" + 
		  "  (MACHINEPACKINGFAMILY_ID,\r\n" + 
		  "   MACHINE_ID,\r\n" + 
		  "   PACKINGFAMILY_ID,\r\n" + 
		  "   PRIMARY,\r\n" + 
		  "   CREATIONSYSTEMUSER_ID,\r\n" + 
		  "   CREATIONTIMESTAMP,\r\n" + 
		  "   SYSTEMUSER_ID,\r\n" + 
		  "   timestamp)\r\n" + 
		  "values\r\n" + 
		  "  ("+getParams(8)+" )";
	}

	private static String getSQLUpdate() {
		return "update MACHINEPACKINGFAMILY\r\n" + 
		  "   set MACHINE_ID       = ?,\r\n" + 
		  "       PACKINGFAMILY_ID = ?,\r\n" + 
		  "       PRIMARY          = ?,\r\n" + 
		  "       SYSTEMUSER_ID    = ?,\r\n" + 
		  "       timestamp        = ?\r\n" + 
		  " where MACHINEPACKINGFAMILY_ID = ?";
	}

	private static String getSQLDelete() {
		return "delete from MACHINEPACKINGFAMILY where MACHINEPACKINGFAMILY_ID = ?";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, timestamp\r\n" + 
		  "  from MACHINEPACKINGFAMILY\r\n" + 
		  " where MACHINEPACKINGFAMILY_ID = ?\r\n" + 
		  "   for update";
	}

	/**
	 * Passes the machine ID as the parent and the list to the inherited storeAll.
	 */
	public void storeAllPackingFamiliesPerMachine(long machineID,
			List<MachinePackingFamily> machinePackingFamilies) throws ServerArchipelException {
		storeAll(machineID, machinePackingFamilies);
	}
}
