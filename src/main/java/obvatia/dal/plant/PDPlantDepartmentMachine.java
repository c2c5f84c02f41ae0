/*
 * Maps PlantDepartmentMachine objects, which link a plant department to a machine, to rows of the
 * PLANTDEPARTMENTMACHINE table over JDBC, using the connection returned by
 * Transaction.getConnection(). The constructor gives PDPOChild the insert, update and delete SQL
 * and sets the single-row load and row-lock queries. create and store only bind parameters on a
 * statement the caller has already prepared from that SQL, and then run it. loadAll and load
 * rebuild objects whose department and machine are references holding only an ID, while the two
 * public query methods join MACHINE (and MACHINETYPE) to add machine code, description and type
 * for display. Exceptions raised while reading are passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantDepartmentMachine;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineType;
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
public class PDPlantDepartmentMachine extends PDPOChild<PlantDepartmentMachine> {

	/**
	 * The delete SQL takes one parameter, the row ID. LOAD and LOCK_AND_GET_UPD_INFO are inherited
	 * fields assigned here. The lock query reads the row's user and timestamp with FOR UPDATE, so
	 * the row stays locked until the current transaction ends.
	 */
	public PDPlantDepartmentMachine() {
		super( getSQLInsert(), getSQLUpdate(), " delete from PLANTDEPARTMENTMACHINE where PLANTDEPARTMENTMACHINE_ID = ? " );
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from PLANTDEPARTMENTMACHINE where PLANTDEPARTMENTMACHINE_ID = ? for update ";
	}

	/**
	 * Returns every link of one plant department. Columns are read by position in the order of
	 * getSQLSelectAll (ID, department, machine, flag, user, timestamp), so the select list and the
	 * index sequence must change together. A department without rows gives an empty list. The list
	 * is created only after the query runs, so if an earlier failure goes to the handler and the
	 * handler returns, null is returned.
	 */
	@Override
	public List<PlantDepartmentMachine> loadAll( long plantDepartmentID ) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		List<PlantDepartmentMachine> plantDepartmentMachineList = null;

		try {

			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement( loadAll );
			stmtLoadAll.setLong( 1, plantDepartmentID );

			rs = stmtLoadAll.executeQuery();
			plantDepartmentMachineList = new ArrayList<PlantDepartmentMachine>();

			while ( rs.next() ) {

				int index = 1;

				PlantDepartmentMachine plantDepartmentMachine = new PlantDepartmentMachine( rs.getLong( index++ ) );
				plantDepartmentMachine.setPlantDepartment( new PlantDepartment( rs.getLong( index++ ) ) );
				plantDepartmentMachine.setMachine( new Machine( rs.getLong( index++ ) ) );
				// Only the exact string Y sets the flag to true; N, any other value and SQL NULL
				// all give false.
				plantDepartmentMachine.setEnableBagRegistration( "Y".equals( rs.getString( index++ ) ) );
				plantDepartmentMachine.setSystemUserID( rs.getLong( index++ ) );
				plantDepartmentMachine.setTimestamp( rs.getTimestamp( index ) );

				plantDepartmentMachineList.add( plantDepartmentMachine );
			}
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			// Only the result set and the statement are closed here; the connection is left to
			// Transaction.
			DbUtils.close( rs, stmtLoadAll );
		}

		return plantDepartmentMachineList;
	}

	/**
	 * Fills in an object whose ID is already set, using its row. An empty result becomes an
	 * SQLException with vendor code 1403 and goes to the handler like any other failure. No setter
	 * runs before that check, so a missing row leaves the object untouched.
	 */
	@Override
	public void load( PlantDepartmentMachine plantDepartmentMachine ) throws ServerArchipelException {

		int index = 1;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, plantDepartmentMachine.getID() );

			rs = stmt.executeQuery();
			if ( !rs.next() ) {
				throw new SQLException( "", "", 1403 );
			}

			// Reading starts at column 2 because column 1 is the ID the object already holds.
			index = 2;

			plantDepartmentMachine.setPlantDepartment( new PlantDepartment( rs.getLong( index++ ) ) );
			plantDepartmentMachine.setMachine( new Machine( rs.getLong( index++ ) ) );
			plantDepartmentMachine.setEnableBagRegistration( "Y".equals( rs.getString( index++ ) ) );
			plantDepartmentMachine.setSystemUserID( rs.getLong( index++ ) );
			plantDepartmentMachine.setTimestamp( rs.getTimestamp( index ) );

		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * Binds one row's values to a statement prepared from the insert or update SQL and runs it.
	 * For an insert, the new ID is parameter 1 and department, machine, flag, user and timestamp
	 * fill parameters 2 to 6. For an update, the same five values fill parameters 1 to 5 and the
	 * ID goes to parameter 6, the WHERE parameter. The department comes from parentID, not from
	 * the object, and the timestamp is the application server's current local time. Returns the
	 * new ID on insert and 0 on update.
	 */
	private long createOrStore( PreparedStatement stmt, long parentID, PlantDepartmentMachine plantDepartmentMachine, long sysUserID, boolean createOperation ) throws SQLException {

		long id = 0;

		int index = 1;
		int rows;

		if ( createOperation ) {

			try {

				// The ID is drawn before anything is bound. If this fails, the error is rethrown
				// as an SQLException with the localized msgFail_to_get_nextID message and the
				// original exception as cause, and the statement is not run.
				id = getTableNextID( "PLANTDEPARTMENTMACHINE" );

			} catch ( Exception ex ) {
				throw new SQLException( getResourceBundle().getString( "msgFail_to_get_nextID" ), ex );
			}

			// The object gets its ID before the insert runs, so it keeps that ID even if
			// executeUpdate then fails.
			plantDepartmentMachine.setID( id );

			stmt.setLong( index++, plantDepartmentMachine.getID() );
		}

		stmt.setLong( index++, parentID );
		// getMachine() must not be null; only the machine's ID is stored.
		stmt.setLong( index++, plantDepartmentMachine.getMachine().getID() );
		stmt.setString( index++, plantDepartmentMachine.isEnableBagRegistration() ? "Y" : "N" );
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );

		if ( !createOperation ) stmt.setLong( index, plantDepartmentMachine.getID() );

		rows = stmt.executeUpdate();
		// An update that matches no row raises SQLException with vendor code 1403. The row count
		// of an insert is not checked.
		if ( !createOperation && rows == 0 ) throw new SQLException( "", "", 1403 );

		return id;
	}

	@Override
	public long create( PreparedStatement stmt, long parentID, PlantDepartmentMachine plantDepartmentMachine, long sysUserID ) throws SQLException {
		return createOrStore( stmt, parentID, plantDepartmentMachine, sysUserID, true );
	}

	@Override
	public void store( PreparedStatement stmt, long parentID, PlantDepartmentMachine plantDepartmentMachine, long sysUserID ) throws SQLException {
		createOrStore( stmt, parentID, plantDepartmentMachine, sysUserID, false );
	}

	/**
	 * Gives PDPOChild the department ID. The object's department must be set, and an object that
	 * is not a PlantDepartmentMachine causes a ClassCastException.
	 */
	@Override
	public long getParentID( PersistentObject po ) {
		PlantDepartmentMachine plantDepartmentMachine = ( PlantDepartmentMachine ) po;
		return plantDepartmentMachine.getPlantDepartment().getID();
	}

	private static String getSQLSelectAll() {
		return " select PLANTDEPARTMENTMACHINE_ID, PLANTDEPARTMENT_ID, MACHINE_ID, ENABLEBAGREGISTRATION, SYSTEMUSER_ID, TIMESTAMP " +
				" from PLANTDEPARTMENTMACHINE " +
				" where PLANTDEPARTMENT_ID = ? ";
	}

	private static String getSQLSelectOneRecord() {
		return " select PLANTDEPARTMENTMACHINE_ID, PLANTDEPARTMENT_ID, MACHINE_ID, ENABLEBAGREGISTRATION, SYSTEMUSER_ID, TIMESTAMP " +
				" from PLANTDEPARTMENTMACHINE " +
				" where PLANTDEPARTMENTMACHINE_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into PLANTDEPARTMENTMACHINE " +
				" (PLANTDEPARTMENTMACHINE_ID, PLANTDEPARTMENT_ID, MACHINE_ID, ENABLEBAGREGISTRATION, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( " + getParams( 6 ) + " )";
	}

	private static String getSQLUpdate() {
		return " update PLANTDEPARTMENTMACHINE " +
				" set  PLANTDEPARTMENT_ID = ?, MACHINE_ID = ?, ENABLEBAGREGISTRATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where PLANTDEPARTMENTMACHINE_ID = ? ";
	}

	/**
	 * Builds a light list for a selection box. Each object holds only its own ID and a Machine
	 * with code and description, but no machine ID, department, flag or audit fields. The inner
	 * join drops links whose MACHINE_ID has no MACHINE row. The list starts empty, so a department
	 * with no machines gives an empty list, not null.
	 */
	public List<PlantDepartmentMachine> getPlantDepartmentMachineInfoForCombo( long plantDepartmentID ) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PlantDepartmentMachine> plantDepartmentMachineList = new ArrayList<PlantDepartmentMachine>();

		String sqlStatement = "select PDM.PLANTDEPARTMENTMACHINE_ID, M.CODE, M.DESCRIPTION\r\n" + "  from PLANTDEPARTMENTMACHINE PDM\r\n" + "  join MACHINE M\r\n" + "    on PDM.MACHINE_ID = M.MACHINE_ID\r\n" + " where PDM.PLANTDEPARTMENT_ID = ?";

		try {
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, plantDepartmentID );

			rs = stmt.executeQuery();

			while ( rs.next() ) {
				int index = 1;
				PlantDepartmentMachine plantDepartmentMachine = new PlantDepartmentMachine( rs.getLong( index++ ) );
				Machine machine = new Machine();
				machine.setCode( rs.getString( index++ ) );
				machine.setDescription( rs.getString( index ) );
				plantDepartmentMachine.setMachine( machine );
				plantDepartmentMachineList.add( plantDepartmentMachine );
			}
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			try {
				DbUtils.close( rs, stmt );
			} catch ( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}

		return plantDepartmentMachineList;
	}

	/**
	 * Builds the full view of a department's machines. Each Machine gets its ID, code,
	 * description, active flag and a MachineType holding only its description. The department
	 * reference is built from the argument instead of being read back. The joins in the WHERE
	 * clause are inner joins, so a row is dropped when its machine or its machine type has no
	 * matching row.
	 */
	public List<PlantDepartmentMachine> getAllPlantDepartmentMachines( long plantDepartmentID ) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PlantDepartmentMachine> plantDepartmentMachineList = new ArrayList<PlantDepartmentMachine>();
		String sqlStatement = "select PDM.PLANTDEPARTMENTMACHINE_ID, M.MACHINE_ID, M.CODE, M.DESCRIPTION, M.ACTIVE, MT.DESCRIPTION, PDM.ENABLEBAGREGISTRATION, PDM.SYSTEMUSER_ID, PDM.TIMESTAMP\n" + "	from PLANTDEPARTMENTMACHINE PDM, MACHINE M, MACHINETYPE MT\n" + " where PDM.PLANTDEPARTMENT_ID = ?\n" + "	 and PDM.MACHINE_ID = M.MACHINE_ID\n" + "	 and M.MACHINETYPE_ID = MT.MACHINETYPE_ID";

		try {
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, plantDepartmentID );

			rs = stmt.executeQuery();

			while ( rs.next() ) {
				int index = 1;
				PlantDepartmentMachine plantDepartmentMachine = new PlantDepartmentMachine( rs.getLong( index++ ) );
				plantDepartmentMachine.setPlantDepartment( new PlantDepartment( plantDepartmentID ) );
				Machine machine = new Machine( rs.getLong( index++ ) );
				machine.setCode( rs.getString( index++ ) );
				machine.setDescription( rs.getString( index++ ) );
				machine.setActive( "Y".equals( rs.getString( index++ ) ) );
				MachineType machineType = new MachineType();
				// MT.DESCRIPTION shares its column name with M.DESCRIPTION, so it is read only by
				// position 6 and must keep that place in the select list.
				machineType.setDescription( rs.getString( index++ ) );
				machine.setMachinetype( machineType );
				plantDepartmentMachine.setMachine( machine );
				plantDepartmentMachine.setEnableBagRegistration( "Y".equals( rs.getString( index++ ) ) );
				plantDepartmentMachine.setSystemUserID( rs.getLong( index++ ) );
				plantDepartmentMachine.setTimestamp( rs.getTimestamp( index ) );

				plantDepartmentMachineList.add( plantDepartmentMachine );
			}
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
		return plantDepartmentMachineList;
	}
}
