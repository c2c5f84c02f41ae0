/*
 * Maps ComportConfiguration objects to rows of COMPORTCONFIGURATION. The constructor hands the
 * insert, update and delete SQL to PDPOChild and sets the LOAD query. The store and create methods
 * bind values in the exact column order of that SQL, stamping the acting user and the current time
 * on every write. load, getInfoCollection and loadAll read rows back into objects.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SerialDevice;
import obvatia.bl.applicationaccess.Workstation;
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
public class PDComportConfiguration extends PDPOChild<ComportConfiguration> {

	/**
	 * The SQL comes from static helpers because arguments to super cannot call instance methods.
	 */
	public PDComportConfiguration() {
		super(getInsertStatement(),getUpdateStatement(), getDeleteStatement());

		LOAD = """
				select COMPORTCONFIGURATION_ID,
				       WORKSTATION_ID,
				       COMPORT,
				       SERIALDEVICE_ID,
				       SYSTEMUSER_ID,
				       timestamp,
				       SORTROWS,
				       SORTBOXESPERROW,
				       SORTDEVICENUMBER,
				       SORTDEVICELOGMESSAGES
				  from COMPORTCONFIGURATION
				 where COMPORTCONFIGURATION_ID = ?
				""";

	}
	
	
	/**
	 * Takes the parent ID from the object's workstation, so getWorkstation must not return null
	 * here.
	 */
	@Override
	public void store(PreparedStatement stmt, ComportConfiguration obj, long sysUserID) throws Exception {
		store(stmt, obj.getWorkstation().getID(), obj, sysUserID);
	}

	/**
	 * Binds ten parameters. The first nine follow the update's set list and the tenth fills the
	 * where clause. A zero row count means no row has this ID.
	 */
	@Override
	public void store(PreparedStatement stmt, long workstationID, ComportConfiguration obj, long sysUserID)
			throws SQLException {

		var cc = obj;
		int index = 1;
		
		stmt.setLong(index++, workstationID);
		stmt.setInt(index++, cc.getComport());
		stmt.setLong(index++, cc.getSerialDevice().getID());
		stmt.setLong(index++, sysUserID);
		// Each update writes the current time. The update statement matches the row by ID only,
		// not by the stored timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, cc.getSortRows());
		stmt.setInt(index++, cc.getSortBoxesPerRow());
		stmt.setInt(index++, cc.getSortDeviceNumber());
		stmt.setInt(index++, cc.getSortDeviceLogMessages());
		stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			// optimistic lock error code
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the object's ID and then fills its fields from columns two to ten. A missing row
	 * raises SQLException code 1403.
	 */
	@Override
	public void load(ComportConfiguration obj) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;


		int index = 1;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);

			var cc = obj;
			stmt.setLong(index++, cc.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// index continues at 2, skipping the ID column
				cc.setWorkstation(new Workstation(rs.getLong(index++)));
				cc.setComport(rs.getInt(index++));
				cc.setSerialDevice(new SerialDevice(rs.getLong(index++)));
				// The SerialDevice holds only its ID at this point. It is then passed to the
				// inherited genericLoadInfo.
				genericLoadInfo(cc.getSerialDevice());
				cc.setSystemUserID(rs.getLong(index++));
				cc.setTimestamp(rs.getTimestamp(index++));
				cc.setSortRows(rs.getInt(index++));
				cc.setSortBoxesPerRow(rs.getInt(index++));
				cc.setSortDeviceNumber(rs.getInt(index++));
				cc.setSortDeviceLogMessages(rs.getInt(index++));
			} else {
				// optimistic lock error code
				throw new SQLException("", "", 1403);
			}

		} catch (Exception ex) {
			// Every exception, including the not-found case above, goes to the handler. The result
			// set and statement are still closed.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Draws a new ID from the table sequence and sets it on the object before the insert runs. The
	 * object therefore keeps that ID even if execute fails. The ten values follow the insert's
	 * column list, and the last one uses index 10 without incrementing.
	 */
	@Override
	public long create(PreparedStatement stmt, ComportConfiguration obj, long sysUserID) throws Exception {

		var cc = obj;
		long id = 0;
		int index = 1;
		id = getTableNextID(Transaction.getConnection(), "COMPORTCONFIGURATION");
		stmt.setLong(index++, id);
		obj.setID(id);
		
		stmt.setLong(index++, cc.getWorkstation().getID());
		stmt.setInt(index++, cc.getComport());
		stmt.setLong(index++, cc.getSerialDevice().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, cc.getSortRows());
		stmt.setInt(index++, cc.getSortBoxesPerRow());
		stmt.setInt(index++, cc.getSortDeviceNumber());
		stmt.setInt(index, cc.getSortDeviceLogMessages());
		
		stmt.execute();
		return id;
	}
	
	

	/**
	 * Behaves like the other create, but the workstation ID comes from the caller. Because this
	 * signature allows only SQLException, a failure to get the next ID is wrapped in one, with a
	 * message from the resource bundle.
	 */
	@Override
	public long create(PreparedStatement stmt, long workstationID, ComportConfiguration obj, long sysUserID)
			throws SQLException {

		var cc = obj;
		long id = 0;
		int index = 1;
		try {
			id = getTableNextID(Transaction.getConnection(), "COMPORTCONFIGURATION");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		stmt.setLong(index++, id);
		obj.setID(id);

		stmt.setLong(index++, workstationID);
		stmt.setInt(index++, cc.getComport());
		stmt.setLong(index++, cc.getSerialDevice().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, cc.getSortRows());
		stmt.setInt(index++, cc.getSortBoxesPerRow());
		stmt.setInt(index++, cc.getSortDeviceNumber());
		stmt.setInt(index, cc.getSortDeviceLogMessages());

		stmt.execute();
		return id;
	}
	

	/**
	 * Returns an empty list when the workstation has no rows. The query omits the workstation,
	 * system user and timestamp columns, so those fields stay unset on the returned objects.
	 */
	public List<ComportConfiguration> getInfoCollection(long workstationID) throws ServerArchipelException {
		var con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		
		List<ComportConfiguration> al = new ArrayList<>();

		try {
			String sqlStatement = """
					select COMPORTCONFIGURATION_ID,
					       COMPORT,
					       SERIALDEVICE_ID,
					       SORTROWS,
					       SORTBOXESPERROW,
					       SORTDEVICENUMBER,
					       SORTDEVICELOGMESSAGES
					  from COMPORTCONFIGURATION
					 where WORKSTATION_ID = ?""";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workstationID);
			rs = stmt.executeQuery();
			ComportConfiguration cc = null;
			while (rs.next()) {
				// The column index restarts at 1 for each row.
				idx = 1;
				cc = new ComportConfiguration(rs.getLong(idx++));
				cc.setComport(rs.getInt(idx++));
				cc.setSerialDevice(new SerialDevice(rs.getLong(idx++)));	
				genericLoadInfo(cc.getSerialDevice());				
				cc.setSortRows(rs.getInt(idx++));
				cc.setSortBoxesPerRow(rs.getInt(idx++));
				cc.setSortDeviceNumber(rs.getInt(idx++));
				cc.setSortDeviceLogMessages(rs.getInt(idx++));

				al.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public List<ComportConfiguration> loadAll(long workstationID) throws ServerArchipelException {
		return getInfoCollection(workstationID);
	}

	/**
	 * Casting throws ClassCastException for any other PersistentObject type.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		var cc = (ComportConfiguration) po;
		return cc.getWorkstation().getID();
	}
	
	/**
	 * Ten placeholders, in the order that both create methods bind them: ID, workstation, comport,
	 * device, user, timestamp, then the four sort values.
	 */
	private static String getInsertStatement() {
		return """
				insert into COMPORTCONFIGURATION
				  (COMPORTCONFIGURATION_ID,
				   WORKSTATION_ID,
				   COMPORT,
				   SERIALDEVICE_ID,
				   SYSTEMUSER_ID,
				   timestamp,
				   SORTROWS,
				   SORTBOXESPERROW,
				   SORTDEVICENUMBER,
				   SORTDEVICELOGMESSAGES)
				values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""";
	}	
	
	/**
	 * The ID placeholder comes last, after the nine set columns, which matches the store binding
	 * order.
	 */
	private static String getUpdateStatement() {
		return """
				update COMPORTCONFIGURATION
				   set WORKSTATION_ID        = ?,
				       COMPORT               = ?,
				       SERIALDEVICE_ID       = ?,
				       SYSTEMUSER_ID         = ?,
				       timestamp             = ?,
				       SORTROWS              = ?,
				       SORTBOXESPERROW       = ?,
				       SORTDEVICENUMBER      = ?,
				       SORTDEVICELOGMESSAGES = ?
				 where COMPORTCONFIGURATION_ID = ?
				""";	
	}
	
	/**
	 * Has a single placeholder for the row ID.
	 */
	private static String getDeleteStatement() {
		return """
				delete from COMPORTCONFIGURATION where COMPORTCONFIGURATION_ID = ?
				""";
	}	

}
