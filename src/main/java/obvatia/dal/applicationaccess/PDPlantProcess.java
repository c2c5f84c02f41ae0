/*
 * Stores scheduled plant processes in the PLANTPROCESS table and provides the queries and database
 * procedure calls that run them. The constructor fills the base class's CREATE, STORE, LOAD and
 * REMOVE statements. create and store both go through createOrStore, which binds placeholders in
 * the same column order that loadInfo and getCollection read back. Before a create or store, the
 * actionsBefore hooks run conflict checks that throw ServerArchipelException when the same plant
 * already has another active row for a conflicting process. The remaining public methods do four
 * kinds of work: query run state, export rows of ISAPEXPORT and mark them as exported, update a
 * run's status, and call stored procedures on the connection from Transaction.getConnection.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.AbsConnectionInvocationHandler;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import oracle.jdbc.OracleConnection;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantProcess extends PersistenceDelegate<PlantProcess> {

	/**
	 * Source of the host name and port that isAnyProcessInProgress uses to find this server's
	 * cluster rows.
	 */
	private AppServerConfig appServerConfig;

	public PDPlantProcess() {
		super();
		
		// The column order here fixes the bind order in createOrStore: PLANTPROCESS_ID first, then
		// the 17 columns that STORE also sets, ending with TIMESTAMP. getParams(18) supplies one
		// placeholder for each of the 18 columns.
		CREATE = "insert into PLANTPROCESS (PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, FREQUENCY, STARTTIME, "+
  			 	 "STATUS, SCHEDULEDDATETIME, LASTRUN, PROCESSEDBYAPPSRV_ID, APPSERVERCLUSTER_ID, "+
  			 	 "ACTIVE, SCHEDULEDSCRIPT_ID, PRESCRIPT_ID, POSTSCRIPT_ID, REMARK, "+
  			 	 "MODIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) "+
				 "values ("+getParams(18)+")";

		// These are the same 17 columns as CREATE without the key, so createOrStore binds them
		// with the same running index and puts PLANTPROCESS_ID last, at position 18.
		STORE = "update PLANTPROCESS set PROCESS_ID = ?, PLANT_ID = ?, FREQUENCY = ?, STARTTIME = ?, "+
	 			"STATUS = ?, SCHEDULEDDATETIME = ?, LASTRUN = ?, PROCESSEDBYAPPSRV_ID = ?, "+
	 			"APPSERVERCLUSTER_ID = ?, ACTIVE = ?, SCHEDULEDSCRIPT_ID = ?, PRESCRIPT_ID = ?, "+
	 			"POSTSCRIPT_ID = ?, REMARK = ?, MODIFICATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, "+
	 			"TIMESTAMP = ? where PLANTPROCESS_ID = ? ";

		// Column 1 is the key, which loadInfo binds as the parameter and does not read back.
		// Columns 2 to 18 follow the CREATE order.
		LOAD = "select PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, FREQUENCY, STARTTIME, "+
  			   "STATUS, SCHEDULEDDATETIME, LASTRUN, PROCESSEDBYAPPSRV_ID, APPSERVERCLUSTER_ID, "+
  			   "ACTIVE, SCHEDULEDSCRIPT_ID, PRESCRIPT_ID, POSTSCRIPT_ID, REMARK, "+
  			   "MODIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP "+
		"from PLANTPROCESS where PLANTPROCESS_ID = ? ";
	
		REMOVE = "delete from PLANTPROCESS where PLANTPROCESS_ID = ? ";
	}

	/**
	 * Loads every row matching the criteria and fills its references: process, plant, server and
	 * cluster through genericLoadInfo, and the three scripts from joined columns 19 to 24.
	 */
	@Override
	public List<PlantProcess> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PlantProcess> al = null;
		try {
			// WHERE 0 = 0 lets the criteria be appended with a leading " and " without first
			// checking whether a WHERE clause exists. Columns 19 to 24 are the code and
			// description pairs of the scheduled, pre and post scripts. The joins to
			// APPLICATIONSERVER and APPSERVERCLUSTER add no selected columns.
			String sqlStatement = "select PP.PLANTPROCESS_ID, PP.PROCESS_ID, PP.PLANT_ID, PP.FREQUENCY, PP.STARTTIME, PP.STATUS, \n"
								+ "       PP.SCHEDULEDDATETIME, PP.LASTRUN, PP.PROCESSEDBYAPPSRV_ID, PP.APPSERVERCLUSTER_ID, \n"
								+ "       PP.ACTIVE, PP.SCHEDULEDSCRIPT_ID, PP.PRESCRIPT_ID, PP.POSTSCRIPT_ID, PP.REMARK, PP.MODIFICATIONTIMESTAMP, \n"
								+ "       PP.SYSTEMUSER_ID, PP.TIMESTAMP, S.CODE, S.DESCRIPTION, PRE.CODE, PRE.DESCRIPTION, POST.CODE, POST.DESCRIPTION \n"
								+ " from PLANTPROCESS PP "
								+ " left outer join DATABASESCRIPT S on PP.SCHEDULEDSCRIPT_ID=S.DATABASESCRIPT_ID "
								+ " left outer join DATABASESCRIPT PRE on PP.PRESCRIPT_ID=PRE.DATABASESCRIPT_ID "
								+ " left outer join DATABASESCRIPT POST on PP.POSTSCRIPT_ID=POST.DATABASESCRIPT_ID "
								+ " left outer join APPLICATIONSERVER A on PP.PROCESSEDBYAPPSRV_ID = A.APPLICATIONSERVER_ID "
								+ " left outer join APPSERVERCLUSTER on APPSERVERCLUSTER.APPSERVERCLUSTER_ID = PP.APPSERVERCLUSTER_ID "
								+ " WHERE 0 = 0 ";
			// Variables are bound only when a where clause was produced. A null from getSQLWhere
			// therefore runs the query without parameters, and every PLANTPROCESS row is returned.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere!=null)
				sqlStatement = sqlStatement.concat(" and "+sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere!=null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list still grows for any
			// number of rows.
			al = new ArrayList<PlantProcess>(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;

				// Columns are read with a running index in SELECT order. A column added to the
				// query must be read at the matching point, or every later read shifts by one.
				PlantProcess plantprocess = new PlantProcess(rs.getLong(idx++));
				long id2 = rs.getLong(idx++);
				// wasNull is needed because getLong returns 0 for SQL NULL; without the check a
				// missing process would become a Process with id 0.
				if (rs.wasNull()) {
					plantprocess.setProcess(null);
				} else {
					plantprocess.setProcess(new obvatia.bl.applicationaccess.Process(id2));
					genericLoadInfo(plantprocess.getProcess());
				}
				// Plant is read without a null check, so a NULL PLANT_ID yields a Plant with id 0
				// that is still passed to genericLoadInfo.
				plantprocess.setPlant(new Plant(rs.getLong(idx++)));
				genericLoadInfo(plantprocess.getPlant());
				plantprocess.setFrequency(rs.getInt(idx++));
				plantprocess.setStartTime(rs.getTime(idx++));
				plantprocess.setStatus(rs.getInt(idx++));
				plantprocess.setScheduledDateTime(rs.getTimestamp(idx++));
				plantprocess.setLastRun(rs.getTimestamp(idx++));
				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					plantprocess.setProcessedByAppSrv(null);
				} else {
					plantprocess.setProcessedByAppSrv(new ApplicationServer(id));
					genericLoadInfo(plantprocess.getProcessedByAppSrv());
				}
				long appServerClusterId = rs.getLong(idx++);
				if (rs.wasNull()) {					
					plantprocess.setAppServerCluster(null);
				} else {
					plantprocess.setAppServerCluster(new AppServerCluster(appServerClusterId));
					genericLoadInfo(plantprocess.getAppServerCluster());
				}
				// ACTIVE is stored as 'Y' or 'N'. Any other value, including NULL, reads as
				// inactive.
				plantprocess.setActive("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					plantprocess.setScheduledScript(null);
				} else {
					// Script objects get only their id here. Their code and description come from
					// the joined columns below, not from genericLoadInfo.
					plantprocess.setScheduledScript(new DatabaseScript(id));
				}
				
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					plantprocess.setPreScript(null);
				} else {
					plantprocess.setPreScript(new DatabaseScript(id));
				}
				
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					plantprocess.setPostScript(null);
				} else {
					plantprocess.setPostScript(new DatabaseScript(id));
				}
				
				plantprocess.setRemark(rs.getString(idx++));
				plantprocess.setModificationTimestamp(rs.getTimestamp(idx++));
				plantprocess.setSystemUserID(rs.getLong(idx++));
				plantprocess.setTimestamp(rs.getTimestamp(idx++));
				
				// script code and description columns are skipped when the script is absent
				if (plantprocess.getScheduledScript() != null) {
					plantprocess.getScheduledScript().setCode(rs.getString(idx++));
					plantprocess.getScheduledScript().setDescription(rs.getString(idx++));	
				} else {
					// Skipping keeps idx in step with the columns. With no scheduled script, idx
					// jumps from 19 to 21, so the pre-script pair is still read from columns 21
					// and 22.
					idx += 2;
				}
				
				if (plantprocess.getPreScript() != null) {
					plantprocess.getPreScript().setCode(rs.getString(idx++));
					plantprocess.getPreScript().setDescription(rs.getString(idx++));	
				} else {
					idx += 2;
				}
				// The post-script pair is the last pair in the row, so no later read depends on
				// idx when it is absent.
				if (plantprocess.getPostScript() != null) {
					plantprocess.getPostScript().setCode(rs.getString(idx++));
					plantprocess.getPostScript().setDescription(rs.getString(idx++));	
				} 
				
				al.add(plantprocess);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	/**
	 * Fills po from the LOAD statement prepared by the base class. idx is shared between the
	 * parameter and the columns: after the key is bound at 1, reading starts at column 2, which
	 * skips the key column.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, PlantProcess po) throws Exception {
		PlantProcess plantprocess = po;
		int idx = 1;
		stmt.setLong(idx++, plantprocess.getID());

		ResultSet rs = null;
		
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Process and cluster are built without a wasNull check, so a NULL in either
				// column gives an object with id 0.
				plantprocess.setProcess(new obvatia.bl.applicationaccess.Process(rs.getLong(idx++)));
				plantprocess.setPlant(new Plant(rs.getLong(idx++)));
				plantprocess.setFrequency(rs.getInt(idx++));
				plantprocess.setStartTime(rs.getTime(idx++));
				plantprocess.setStatus(rs.getInt(idx++));
				plantprocess.setScheduledDateTime(rs.getTimestamp(idx++));
				plantprocess.setLastRun(rs.getTimestamp(idx++));
				
				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					plantprocess.setProcessedByAppSrv(null);
				} else {
					plantprocess.setProcessedByAppSrv(new ApplicationServer(id));
				}
				
				plantprocess.setAppServerCluster(new AppServerCluster(rs.getLong(idx++)));
				plantprocess.setActive("Y".equals(rs.getString(idx++)));
				
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					plantprocess.setScheduledScript(null);
				} else {
					plantprocess.setScheduledScript(new DatabaseScript(id));
				}

				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					plantprocess.setPreScript(null);
				} else {
					plantprocess.setPreScript(new DatabaseScript(id));
				}
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					plantprocess.setPostScript(null);
				} else {
					plantprocess.setPostScript(new DatabaseScript(id));
				}
				
				plantprocess.setRemark(rs.getString(idx++));
				plantprocess.setModificationTimestamp(rs.getTimestamp(idx++));
				plantprocess.setSystemUserID(rs.getLong(idx++));
				plantprocess.setTimestamp(rs.getTimestamp(idx++));
			} else {
				// When no row matches the id, an SQLException with vendor code 1403 is raised.
				// createOrStore raises the same code when an update matches no row.
				throw new SQLException("", "", 1403);
			}
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * Completes the references that loadInfo created with ids only. Process, plant and cluster are
	 * passed without null checks, so they must be set. The server and the three scripts are loaded
	 * only when present.
	 */
	@Override
	public void loadDetails(PlantProcess po) throws ServerArchipelException {
		PlantProcess plantprocess = po;
		genericLoadInfo(plantprocess.getProcess());
		genericLoadInfo(plantprocess.getPlant());
		genericLoadInfo(plantprocess.getAppServerCluster());
		if (plantprocess.getProcessedByAppSrv() != null) {
			genericLoadInfo(plantprocess.getProcessedByAppSrv());
		
		}
		if (plantprocess.getScheduledScript() != null) {
			genericLoadInfo(plantprocess.getScheduledScript());
		}
		if (plantprocess.getPreScript() != null) {
			genericLoadInfo(plantprocess.getPreScript());
		}
		if (plantprocess.getPostScript() != null) {
			genericLoadInfo(plantprocess.getPostScript());
		}
	}

	/**
	 * Runs the three conflict checks with createOperation true, so the lookup excludes no id. The
	 * first conflict found throws out of this hook, and the checks after it do not run.
	 */
	@Override
	protected void actionsBeforeCreatePO(PlantProcess obj) throws ServerArchipelException {
		checkExistAnotherScheduledSQProcess(obj, true);
		checkExistAnotherScheduledProcess(obj, true);
		checkExistAnotherCreditCardTransactionProcess(obj, true);
	}
	
	/**
	 * With createOperation false, the lookup excludes obj's own id, so re-storing an active row
	 * does not count as a conflict with itself.
	 */
	@Override
	protected void actionsBeforeStorePO(PlantProcess obj) throws ServerArchipelException {
		checkExistAnotherScheduledSQProcess(obj, false);
		checkExistAnotherScheduledProcess(obj, false);
		checkExistAnotherCreditCardTransactionProcess(obj, false);
	}
	
	/**
	 * Applies to process ids 98, 99 and 145 whether or not obj is active. It first rejects a
	 * second active row of the same process for the plant. It then looks for the opposite group:
	 * 98 or 99 look for an active 145 row, and 145 looks for an active 99 row.
	 */
	private void checkExistAnotherCreditCardTransactionProcess(PersistentObject obj, boolean createOperation) throws ServerArchipelException {
		PlantProcess plantprocess = (PlantProcess) obj;
		if (plantprocess.getProcess().getID() == 145L || 
				plantprocess.getProcess().getID() == 99L ||
				plantprocess.getProcess().getID() == 98L) {
			// Chooses the resource message that names obj's own process for the first error. The
			// default branch cannot be reached because of the id test above.
			String messageType = switch ((int) plantprocess.getProcess().getID()) {
			case 98 -> getResourceBundle().getString("msgPDPlantProcess_CreditCardOrbital_Export");
			case 99 -> getResourceBundle().getString("msgPDPlantProcess_CreditCardOrbital_Import");
			case 145 -> getResourceBundle().getString("msgPDPlantProcess_CreditCardEbiz");
			default -> "";
			};
			if (checkForAnotherSQProcess(plantprocess, createOperation)) {
				throw new ServerArchipelException("\n" + getResourceBundle().getString("msgPDPlantProcess_7") +
						" " + messageType + " " +
						getResourceBundle().getString("msgPDPlantProcess_8")
						,"");
			}
			// an orbital process excludes the ebiz one and vice versa
			PlantProcess plantProcessAlternative = new PlantProcess();
			// Example: saving process 98 for plant P builds a probe for plant P with process 145.
			// If P has an active 145 row, the error names the ebiz message.
			long alternativeProcessID;
			if (plantprocess.getProcess().getID() == 99L ||
					plantprocess.getProcess().getID() == 98L) {
				alternativeProcessID = 145L;
			} else {
				alternativeProcessID = 99L;
			}
			// The probe has only plant and process set. When createOperation is false,
			// checkForAnotherSQProcess excludes the probe's own id, which is whatever new
			// PlantProcess() sets, not obj's id.
			plantProcessAlternative.setPlant(plantprocess.getPlant());
			plantProcessAlternative.setProcess(new obvatia.bl.applicationaccess.Process(alternativeProcessID));
			// The second error names the alternative process, not obj's own.
			messageType = switch ((int) plantprocess.getProcess().getID()) {
			case 98 -> getResourceBundle().getString("msgPDPlantProcess_CreditCardEbiz");
			case 99 -> getResourceBundle().getString("msgPDPlantProcess_CreditCardEbiz");
			case 145 -> getResourceBundle().getString("msgPDPlantProcess_CreditCardOrbital_Import");
			default -> messageType;
			};
			if (checkForAnotherSQProcess(plantProcessAlternative, createOperation)) {
				throw new ServerArchipelException("\n" + getResourceBundle().getString("msgPDPlantProcess_7") +
						" " + messageType + " " +
						getResourceBundle().getString("msgPDPlantProcess_8")
						,"");
			}
		}
		
	}

	/**
	 * Uses the same two-step check as the credit-card one, but only for an active obj with process
	 * 141 or 142, which exclude each other. For example, activating 141 on a plant fails if that
	 * plant already has an active 141 row, or an active 142 row.
	 */
	private void checkExistAnotherScheduledProcess(PersistentObject obj, boolean createOperation) throws ServerArchipelException {
		PlantProcess plantprocess = (PlantProcess) obj;
		if (plantprocess.isActive() && 
			(plantprocess.getProcess().getID() == 141L ||
			 plantprocess.getProcess().getID() == 142L )) {
			String messageType = "";
			if (plantprocess.getProcess().getID() == 141L) {
				messageType = getResourceBundle().getString("msgPDPlantProcess_ChippingRatesStandard");
			} else if (plantprocess.getProcess().getID() == 142L){
				messageType = getResourceBundle().getString("msgPDPlantProcess_ChippingRatesStock");
			}
			if (checkForAnotherSQProcess(plantprocess, createOperation)) {
				throw new ServerArchipelException("\n" + getResourceBundle().getString("msgPDPlantProcess_7") +
						" " + messageType + " " +
						getResourceBundle().getString("msgPDPlantProcess_8")
						,"");
			}
			PlantProcess plantProcessAlternative = new PlantProcess();
			// The probe always carries the other id of the pair, and the message chosen below
			// names that other process.
			long alternativeProcessID = plantprocess.getProcess().getID() == 141L ? 142L : 141L;
			plantProcessAlternative.setPlant(plantprocess.getPlant());
			plantProcessAlternative.setProcess(new obvatia.bl.applicationaccess.Process(alternativeProcessID));
			messageType = plantprocess.getProcess().getID() == 141L ? getResourceBundle().getString("msgPDPlantProcess_ChippingRatesStock") : getResourceBundle().getString("msgPDPlantProcess_ChippingRatesStandard");
			if (checkForAnotherSQProcess(plantProcessAlternative, createOperation)) {
				throw new ServerArchipelException("\n" + getResourceBundle().getString("msgPDPlantProcess_7") +
						" " + messageType + " " +
						getResourceBundle().getString("msgPDPlantProcess_8")
						,"");
			}
		}
	}

	/**
	 * Binds the placeholders of both CREATE and STORE with one running index. On create it takes
	 * the next id from getTableNextID, binds it at 1 and writes it into po before executing, so po
	 * carries the new id even if the insert then fails. Example: on create, PROCESS_ID lands at 2
	 * and TIMESTAMP at 18; on store, PROCESS_ID lands at 1, TIMESTAMP at 17 and the key at 18.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0L;
		int idx = 1;
		PlantProcess plantprocess = (PlantProcess)po;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "PLANTPROCESS");
			stmt.setLong(idx++, id);
			po.setID(id);
		}
		
		// Process, plant and, below, cluster are dereferenced without null checks, so all three
		// must be set before create or store.
		stmt.setLong(idx++, plantprocess.getProcess().getID());
		stmt.setLong(idx++, plantprocess.getPlant().getID());
		stmt.setInt(idx++, plantprocess.getFrequency());
		
		if (plantprocess.getStartTime() != null) {
			stmt.setTime(idx++, plantprocess.getStartTime());
		} else {
			stmt.setNull(idx++, Types.TIME);
		}
		
		stmt.setInt(idx++, plantprocess.getStatus());
		stmt.setTimestamp(idx++, plantprocess.getScheduledDateTime());
		stmt.setTimestamp(idx++, plantprocess.getLastRun());
		if (plantprocess.getProcessedByAppSrv() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, plantprocess.getProcessedByAppSrv().getID());
		}
		
		stmt.setLong(idx++, plantprocess.getAppServerCluster().getID());
		stmt.setString(idx++, plantprocess.isActive() ? "Y" : "N");
		
		if (plantprocess.getScheduledScript() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, plantprocess.getScheduledScript().getID());
		}	
		
		if (plantprocess.getPreScript() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, plantprocess.getPreScript().getID());
		}
		
		if (plantprocess.getPostScript() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, plantprocess.getPostScript().getID());
		}
		
		
		// REMARK is bound as a character stream of the string's length. A null remark is bound as
		// a CLOB null.
		if (plantprocess.getRemark() == null) {
			stmt.setNull(idx++, Types.CLOB);
		} else {
			String str = plantprocess.getRemark();
			stmt.setCharacterStream(idx++, new StringReader(str), str.length());
		}

		// MODIFICATIONTIMESTAMP comes from the object, while TIMESTAMP is set to the current time.
		// updateStatusForPlantProcessRun compares the former for a status-1 run.
		stmt.setTimestamp(idx++, plantprocess.getModificationTimestamp());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Only STORE has the where-clause key, which sits at the index left after the 17 columns.
		if(!createOperation)
			stmt.setLong(idx, po.getID());
			
		int rows = stmt.executeUpdate();
		// A store that matches no row fails with vendor code 1403. The row count of an insert is
		// not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		
		return po.getID();
	}
	
	@Override
	public long create(PreparedStatement stmt, PlantProcess po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PlantProcess po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Maps criteria property names to columns under the PP alias that getCollection uses. Matching
	 * is case-sensitive. Note that "APPSERVERCLUSTER_ID" is the column name itself, while the
	 * other keys are lower-case property names. Any other name raises IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if ("plant".equals(property)) {
			return "PP" + ".PLANT_ID";
		} 
		if (property.equals("APPSERVERCLUSTER_ID")) {
			return "PP" + ".APPSERVERCLUSTER_ID";
		}
		if ("active".equals(property)) {
			return "PP" + ".ACTIVE";
		}
		if (property.equals("process")) {
			return "PP" + ".PROCESS_ID";
		}
		if (property.equals("status")) {
			return "PP" + ".STATUS";
		}
		
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * Reads one row's STATUS. A missing row raises ExhaustedResultSetException, which goes to
	 * ExceptionHandlerServer.handle; if that returns, the initial 0 is returned.
	 */
	public int getPlantProcessStatus(long plantProcessID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int status = 0;
		try {
			stmt = con.prepareStatement("SELECT status FROM plantprocess WHERE plantprocess_id = ?");
			stmt.setLong(1, plantProcessID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				status = rs.getInt(1);
			} else
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return status;
	}
	
	/**
	 * For an active obj with process 1, 2, 3, 4 or 165, rejects a second active row of the same
	 * process on the same plant. Unlike the other checks it has no alternative process, and it
	 * uses messages _1 and _2.
	 */
	private void checkExistAnotherScheduledSQProcess(PersistentObject obj, boolean createOperation) throws ServerArchipelException {
		PlantProcess plantprocess = (PlantProcess) obj;
		if (plantprocess.isActive() && 
			(plantprocess.getProcess().getID() == 1L ||
					 plantprocess.getProcess().getID() == 2L ||
			  		plantprocess.getProcess().getID() == 3L ||
			  		plantprocess.getProcess().getID() == 4L ||
			  		plantprocess.getProcess().getID() == 165L)) {
			String sqType = switch ((int) plantprocess.getProcess().getID()) {
			case 1 -> getResourceBundle().getString("msgPDPlantProcess_3");
			case 2 -> getResourceBundle().getString("msgPDPlantProcess_4");
			case 3 -> getResourceBundle().getString("msgPDPlantProcess_5");
			case 4 -> getResourceBundle().getString("msgPDPlantProcess_6");
			case 165 -> getResourceBundle().getString("msgPDPlantProcess_SQ_WEARER_INVENTORY");
			default -> "";
			};
			if (checkForAnotherSQProcess(plantprocess, createOperation)) {
				throw new ServerArchipelException("\n" + getResourceBundle().getString("msgPDPlantProcess_1") +
						" " + sqType + " " +
						getResourceBundle().getString("msgPDPlantProcess_2")
						,"");
			}
		}
	}
	
	/**
	 * Returns true when another active row exists for the same plant and process. On store, the
	 * row's own id is excluded: storing row 10 for plant 3 and process 2 finds only active rows
	 * with plant 3, process 2 and an id other than 10. An empty result is signalled with
	 * ExhaustedResultSetException, which is caught and only logged, so the method returns false.
	 * Other exceptions go to handle.
	 */
	private boolean checkForAnotherSQProcess(PlantProcess plantprocess, boolean createOperation) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		try {
			String sqlStatement = "select plantprocess_id from plantprocess" + 
									" where plant_id = ? and "+	
									"process_id = ? and active = 'Y'";
			// The extra condition and its third placeholder are added only on store, so the
			// parameter count is two or three to match.
			if (!createOperation) {
				sqlStatement += " and plantprocess_id != ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantprocess.getPlant().getID());
			stmt.setLong(2, plantprocess.getProcess().getID());

			if (!createOperation) {
				stmt.setLong(3, plantprocess.getID());
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				rs.getLong(1);
				exists = true;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

		} catch (ExhaustedResultSetException erse) {
			ExceptionHandlerServer.handleWithLogOnly(erse, "");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return exists;
	}
	
	/**
	 * Counts status-1 rows on any cluster that contains this server, matched by upper-case host
	 * name and port through APPSERVERCLUSTERCONTENT. Returns false if the query yields no row or
	 * if handle returns after an error.
	 */
	public boolean isAnyProcessInProgress() throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(1) from plantprocess, applicationserver a, appserverclustercontent ascc " +
								  "where plantprocess.APPSERVERCLUSTER_ID = ascc.APPSERVERCLUSTER_ID " +
								  "      and ascc.applicationserver_id = a.applicationserver_id " +
								  "      and a.servername = ? " +
								  "      and a.serverport = ? " +
								  "      and plantprocess.status = ?";

			stmt = con.prepareStatement(sqlStatement);
			// The column is compared with an upper-cased host name, so the stored SERVERNAME must
			// also be upper case to match.
			stmt.setString(1, appServerConfig.getHostNameUpperCase().toUpperCase());
			stmt.setInt(2, appServerConfig.getPortNumber());
			stmt.setLong(3, 1L);
	
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1)> 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Looks for an active row with status greater than 2. ROWNUM = 1 lets Oracle stop at the first
	 * match, because only existence is needed.
	 */
	public boolean hasFailedProcesses() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT 1\n"
								+ "FROM plantprocess pp\n"
								+ "WHERE pp.status > ?\n"
								+ "AND pp.active = 'Y' AND ROWNUM = 1";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 2);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Looks for an active row whose SCHEDULEDDATETIME is earlier than the application server's
	 * current time.
	 */
	public boolean hasProcessesScheduledInThePast() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT 1\n"
								+ "FROM plantprocess pp\n"
								+ "WHERE pp.scheduleddatetime < ?\n"
								+ "AND pp.active = 'Y' AND ROWNUM = 1";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Matches any row for the process and plant, whether or not it is active.
	 */
	public boolean isProcessDefinedPerPlant(long processID, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT plantprocess_id"+
										" FROM plantprocess"+
										" WHERE process_id = ? and "+
										"plant_id = ? ");
			stmt.setLong(1, processID);
			stmt.setLong(2, plantID);

			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}	
	
	/**
	 * Writes each pending ISAPEXPORT row of the plant's business units to exportFile. A row is
	 * pending when EXPORTED is 'N' and its export timestamp is null or the year-1 date. Returns
	 * the ids written, then one last element holding the error count. Example: five rows where row
	 * 2 has error text give [id1, id3, id4, id5, 1].
	 */
	public ArrayList exportHTSFinancial(ScheduledProcessLogFile log,BufferedWriter exportFile, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList allNoError = new ArrayList();
		long errorCount = 0;
		String sqlStatement = "  select * "
							+ "    from isapexport isap "
							+ "   where nvl(isap.exporttimestamp, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') "
					        + "     and isap.exported = 'N' "
					        + "     and isap.businessunit_id in (select bu.businessunit_id "
					        + "                                   from businessunit bu "
					        + "                                   where bu.plant_id = ?) "
					        + "   order by isap.businessunit_id, isap.isapexport_id ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The seventh column of select * is read as text. A non-empty value is logged with
				// the row's id, and the row is skipped without being written or listed.
				String error = getStrFromReader(rs.getCharacterStream(7));
				if ((error != null) && (error.length() > 0)){
					log.addMessageLine("ID = " + rs.getLong(1) + ":  " + error);
					errorCount++;
					continue;
				}
				allNoError.add(rs.getLong(1));
				exportLine(exportFile,rs);				
			}
			// The error count is always appended last, even when it is 0. It must be removed
			// before the list goes to updateTimestampForHTSFinancial, which casts every element to
			// an id.
			allNoError.add(errorCount);
			// A blank log line separates this export's error lines from whatever follows.
			if (errorCount > 0)
				log.addMessageLine("");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allNoError;
	}

	/**
	 * Sets the export timestamp and EXPORTED = 'Y' for the given ids, with at most 1000 ids in
	 * each IN list. An empty list returns before any statement is prepared.
	 */
	public void updateTimestampForHTSFinancial(ArrayList allNoError) throws ServerArchipelException {
		if (allNoError.isEmpty())
			return;		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The caller has already removed the error count that exportHTSFinancial appends
			// after the ids, so every value in the list is an id.
			long linesCount = allNoError.size();
			int idx = 1;
			// IDs are updated in chunks of at most 1000 per statement
			String sqlStatement = "  update isapexport isap "
								+ "     set isap.exporttimestamp = ?, exported = 'Y' "
								+ "   where isap.isapexport_id in ("+getParams((int)(linesCount>1000 ? 1000 :linesCount))+")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// Example with 2500 ids: the first statement has 1000 placeholders. At i = 1000 it
			// runs, and a new one is prepared for min(1500, 1000) = 1000 ids. At i = 2000 it runs
			// again, and the next is sized for 500. At i = 2500 the final statement runs.
			for (int i = 1; i <= linesCount; i++) {
				stmt.setLong(idx++, (Long)allNoError.get(i-1));
				// The i != linesCount test avoids preparing an empty list when the count is a
				// multiple of 1000. With 2000 ids, i = 2000 falls to the else branch, which runs
				// the second statement.
				if ((i % 1000 == 0) && (i != linesCount)) {
					rs = stmt.executeQuery();
					try {
						DbUtils.close(rs, stmt);
						sqlStatement = "  update isapexport isap "
								+ "     set isap.exporttimestamp = ?, exported = 'Y' "
								+ "   where isap.isapexport_id in ("+getParams((int)((linesCount - i)>1000 ? 1000 :(linesCount - i)))+")";
						stmt = con.prepareStatement(sqlStatement);
						// Each new statement restarts at index 1 with a fresh timestamp, so its
						// ids bind from index 2.
						idx = 1;
						stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				} else if (i == linesCount) {
					rs = stmt.executeQuery();
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns true when some plant of the job's business units has a row for process 1, 2 or 6
	 * with status 1, or status 0 as well when useOldSQ is set. That plant must also have an
	 * invoice frequency matching the job's. The frequency comes from the job, or from its cluster
	 * when the job has none.
	 */
	public boolean checkExistSQProcessForInvoiceJob(final InvoiceJob invoiceJob, final boolean useOldSQ) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select pp.plant_id from invoicejob ij, invoicejobbusinessunit ijbu, " +
									"    businessunit bu, plantprocess pp, plantinvoicefrequency pif " +
									"    where ij.invoicejob_id=ijbu.invoicejob_id " +
									"    and ijbu.businessunit_id=bu.businessunit_id " +
									"    and bu.plant_id=pp.plant_id " +
									"    and (pp.status=1"+ (useOldSQ ? " or pp.status=0" : "")+" ) " +
									"    and pif.plant_id=pp.plant_id " +
									"    and ij.invoicejob_id=? " +
									"    and pif.invoicefrequency_id=? " +
									"    and pp.process_id in (2,6,1) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceJob.getID());
			if (invoiceJob.getInvoiceFrequency() != null) {
				stmt.setLong(2, invoiceJob.getInvoiceFrequency().getID());
			} else {
				stmt.setLong(2, invoiceJob.getCluster().getInvoiceFrequency().getID());
			}
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Returns the highest ABSLOGPROCESSJOB_ID linked to the plant process, because the query is
	 * sorted descending and only the first row is read. Returns -1 when none exists.
	 */
	public long getAbsProcessLogForPlantProcess(final long plantprocessID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long absLogProcessJobId = -1L;
		try {
			final String sqlStatement = "select alog.abslogprocessjob_id from  plantprocess pp, abslogprocessjob alog\n" +
										" where pp.plantprocess_id = alog.plantprocess_id and \n" +
										"      -- pp.starttime = alog.starttimestamp and \n" +
										"       pp.plantprocess_id = ? " +
										" order by alog.abslogprocessjob_id desc ";	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantprocessID);
			rs = stmt.executeQuery();
			if(rs.next()){
				absLogProcessJobId = rs.getLong(1);
	    		if (rs.wasNull())
	    			absLogProcessJobId = -1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return absLogProcessJobId;
	}
	
	/**
	 * Writes a run's new status. For status 1, it also records the server and last run, and
	 * updates only if MODIFICATIONTIMESTAMP still equals pp's, so a row changed since pp was read
	 * is left alone. Zero updated rows raise ServerArchipelException inside the try, which goes to
	 * handle. Other statuses update by id alone.
	 */
	public void updateStatusForPlantProcessRun(PlantProcess pp, final boolean reschedule) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			if(pp.getStatus() == 1){
				sqlStatement = "update PLANTPROCESS PP \n" +
							   "   set PP.STATUS               = ?, \n" +
							   (reschedule ? "       PP.SCHEDULEDDATETIME    = ?, \n" : "") +
							   "       PP.SYSTEMUSER_ID        = ?, \n" +
							   "       PP.TIMESTAMP\t\t        = ?, \n" +
							   "       PP.PROCESSEDBYAPPSRV_ID = ?, \n" +
							   "       PP.LASTRUN              = ? \n" +
							   " where PP.MODIFICATIONTIMESTAMP = ? \n" +
							   "   and PP.PLANTPROCESS_ID = ? ";
			}else{
				sqlStatement = "update PLANTPROCESS PP \n" +
						   "   set PP.STATUS               = ?, \n" +
						   (reschedule ? "       PP.SCHEDULEDDATETIME    = ?, \n" : "") +
						   "       PP.SYSTEMUSER_ID        = ?, \n" +
						   "       PP.TIMESTAMP\t\t        = ? \n" +
						   " where PP.PLANTPROCESS_ID = ? ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			// Example for status 1 with reschedule: status 1, scheduled time 2, user 3, timestamp
			// 4, server 5, last run 6, modification timestamp 7, id 8. Without reschedule, each
			// index after 1 moves down by one.
			int idx = 1;
			stmt.setInt(idx++, pp.getStatus());
			// reschedule adds the SCHEDULEDDATETIME placeholder to either statement.
			if (reschedule) {
				stmt.setTimestamp(idx++, pp.getScheduledDateTime());
			}
			stmt.setLong(idx++, pp.getSystemUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			if(pp.getStatus() == 1) {
				// For status 1, pp must carry an application server, whose id goes to
				// PROCESSEDBYAPPSRV_ID.
				stmt.setLong(idx++, pp.getApplicationServer().getID());
				stmt.setTimestamp(idx++, pp.getLastRun());
				stmt.setTimestamp(idx++, pp.getModificationTimestamp());
			}
			stmt.setLong(idx, pp.getID());
			
			int rows = stmt.executeUpdate();
			if (rows == 0)
				throw new ServerArchipelException("Process changed before refresh! This run is skipped!");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Prepares STORE itself and calls createOrStore directly, so none of the actionsBeforeStorePO
	 * checks run on this path. A failure to close the statement is also passed to handle.
	 */
	public void storePlantProcessInfo(PersistentObject po, long sysUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(STORE);
			createOrStore(stmt, po, sysUserID, false);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception se) {
				ExceptionHandlerServer.handle(se);
			}
		}
	}	
	
	/**
	 * Calls FillSizeRatio for the plant. A plant process id of 0 or less is passed as NULL. Errors
	 * from the call propagate, while errors from closing are only logged.
	 */
	public void processFillSizeRatio(long plantId, long plantProcessId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call FillSizeRatio(?, ?)}");    
			int idx = 1;
			stmt.setLong(idx++, plantId);
			if(plantProcessId > 0){
				stmt.setLong(idx++, plantProcessId);
			}else{
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * Calls a database function whose numeric result is registered as out parameter 1 and returned
	 * as an int.
	 */
	public int processUpdateDeliveryDate(long plantProcessId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		int processingResult = 0;
		try {
			stmt = conn.prepareCall("{? = call pack_lossforpool.lossforpoolprocess(?)}");
			stmt.registerOutParameter(1, Types.NUMERIC);
			stmt.setLong(2, plantProcessId);
			stmt.execute();
			processingResult = stmt.getInt(1);
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		return processingResult;
	}
	
	/**
	 * Calls the scrutiny procedure for a scheduled run. Only the plant, the plant process and the
	 * session user at position 7 are set; the stops array and the other slots are NULL.
	 */
	public void processScrutiny(long plantId, long plantProcessId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_scrutiny.scrutinyProcess(?, ?, ?, ?, ?, ?, ?, ?)}");    
			int idx = 1;
			stmt.setLong(idx++, plantId);
			// no stops list
			stmt.setNull(idx++, Types.ARRAY, "NUMBERS_ARRAY");
			stmt.setLong(idx++, plantProcessId);
			stmt.setNull(idx++, Types.NUMERIC);
			stmt.setNull(idx++, Types.NUMERIC);
			stmt.setNull(idx++, Types.NUMERIC);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setNull(idx++, Types.NUMERIC);
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * Calls SP_ADDDVTOEXISTINGPN for one plant. Errors from the call propagate, while errors from
	 * closing are only logged.
	 */
	public void processAddORDVToExistingPN(long plantId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call SP_ADDDVTOEXISTINGPN(?)}");    
			int idx = 1;
			stmt.setLong(idx++, plantId);
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * Before the call, creates an AbsLogProcessJobPart under the run's log job and passes the
	 * part's id as the second argument. plantProcess must therefore carry an AbsLogProcessJob. The
	 * part is created even if the procedure later fails.
	 */
	public void processAutoCompleteCleanroomCharges(PlantProcess plantProcess) throws SQLException, ServerArchipelException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call autocompletecleanroomcharges(?, ?, ?)}");    
			int idx = 1;
			stmt.setLong(idx++, plantProcess.getID());
			long absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
			
            //Create an AbsLogProcessJobPart for this specific process.
            AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
            absLogProcessJobPart.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobID));
            absLogProcessJobPart.setProcessName("AutoCompleteCleanroomCharges");
            // The object returned by createAbsLogProcessJobPart replaces the local one, so its id
            // is the one bound below.
            absLogProcessJobPart = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
            
			stmt.setLong(idx++, absLogProcessJobPart.getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * The third argument is bound as NULL and also registered as an out parameter. Its value is
	 * not read after execute.
	 */
	public void processDetermineSlowFastMovers(long plantProcessId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_stockroom.determineSlowFastMovers(?, ?, ?)}");    
			int idx = 1;
			stmt.setLong(idx++, plantProcessId);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setNull(idx,  Types.NUMERIC);
			stmt.registerOutParameter(idx, Types.NUMERIC);
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * The argument order is plant, plant process, NULL, user, which differs from the parameter
	 * order of this method.
	 */
	public void processFillWeightBasedDeliveryHistory(long plantId, long systemUserID, long plantProcessId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_fillWeightDeliveryHist.fillWeightBasedDeliveryHistory(?, ?, ?, ?)}");    
			int idx = 1;
			stmt.setLong(idx++, plantId);
			stmt.setLong(idx++, plantProcessId);
			stmt.setNull(idx++,  Types.NUMERIC);
			stmt.setLong(idx++, systemUserID);
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * Passes only the plant id. Close errors are logged and not rethrown.
	 */
	public void processImportPERLStockCounts(long plantId) throws Exception {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call PACK_BGGSTOCKCOUNT.IMPORT_BGG_STOCKCOUNT(?)}");    
			int idx = 1;
			stmt.setLong(idx++, plantId);
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * Passes the current date from ABSCalendar, the plant, the user from getSysUserID and the
	 * run's log job id. Errors from the call and from closing both propagate.
	 */
	public void runRevenueGrowthProcess(PlantProcess plantProcess) throws Exception {
		Connection con = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = con.prepareCall("{call pack_exportgrowth.exportgrowth(?, ?, ?, ?)}");
			Calendar cal = ABSCalendar.getInstance();
			stmt.setDate(1, ABSDateUtils.getDateFromYearMonthDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)));
			stmt.setLong(2, plantProcess.getPlant().getID());
			long sysUserID = getSysUserID();
			stmt.setLong(3, sysUserID);
			stmt.setLong(4, plantProcess.getAbsLogProcessJob().getID());
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Like the next four GP methods, passes only the plant process id. Call errors propagate, and
	 * close errors are only logged.
	 */
	public void processImportCustomersOnHoldFromGP(final PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_ciw_integration.importcustomersonhold(?)}");    
			stmt.setLong(1, plantProcess.getID());
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	public void processImportSalesItemCostFromGP(final PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_ciw_integration.importsalesitemcost(?)}");    
			stmt.setLong(1, plantProcess.getID());
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	public void processExportInvoicesToGP(final PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_ciw_integration.exportinvoices(?)}");    
			stmt.setLong(1, plantProcess.getID());
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	public void processImportDirectSalesItemFromGP(final PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_ciw_integration.importdirectsalesitems\n(?)}");    
			stmt.setLong(1, plantProcess.getID());
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	public void processExportDispatchedSalesItemToGP(final PlantProcess plantProcess) throws SQLException{
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_ciw_integration.exportdispatchedsalesitems(?)}");    
			stmt.setLong(1, plantProcess.getID());
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * With fromProcess true, only the plant process id is set and every other input is NULL.
	 * Otherwise it sets the session's plant, the stops array, the dialog id, the user and the
	 * workstation. Slot 5 is an out parameter read after execute as the log job id. Returns 0 when
	 * an SQLException is handled without rethrowing.
	 */
	public long processScrutiny(final long[] stopIds, final long plantProcessId,final long dialogId,final boolean fromProcess) throws ServerArchipelException{
		Connection conn = null;
		CallableStatement stmt = null;
		long abslogprocessjobId = 0L;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call pack_scrutiny.scrutinyProcess(?, ?, ?, ?, ?, ?, ?, ?)}");
			int idx = 1;
			if(fromProcess){
				stmt.setNull(idx++, Types.NUMERIC);
			}else{ 
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
			}
			if(fromProcess){
				stmt.setNull(idx++, Types.ARRAY, "NUMBERS_ARRAY");
			}else{
				// the Oracle array must be created on the underlying driver connection
				Connection actualConnection = conn;
				// An ABSConnection wrapper is unwrapped first. The dynamic proxy behind it is then
				// unwrapped through its invocation handler. A connection of another kind fails the
				// casts with ClassCastException, which is not caught here.
				if(actualConnection instanceof ABSConnection)
					actualConnection = ((ABSConnection)actualConnection).getInternalConnection();
				AbsConnectionInvocationHandler invocationHandler = (AbsConnectionInvocationHandler)Proxy.getInvocationHandler(actualConnection);
				actualConnection = invocationHandler.getConnection();
				// The long[] is boxed to Long[] because createOracleArray takes an Object array
				// for the NUMBERS_ARRAY type.
				Array stops = ((OracleConnection)actualConnection).createOracleArray("NUMBERS_ARRAY", Arrays.stream(stopIds).boxed().toArray( Long[]::new ));
				stmt.setArray(idx++, stops);
			}
			if(fromProcess){
				stmt.setLong(idx++, plantProcessId);
			}else{
				stmt.setNull(idx++, Types.NUMERIC);
			}

			if(fromProcess){
				stmt.setNull(idx++, Types.NUMERIC);
			}else{
				stmt.setLong(idx++, dialogId);
			}
			// Slot 5 is bound to NULL and registered as numeric output. This is the value
			// stmt.getLong(5) reads below.
			stmt.setNull(idx, Types.NUMERIC);
			stmt.registerOutParameter(idx++, Types.NUMERIC);
			stmt.setNull(idx++, Types.NUMERIC);
			
			if(fromProcess){
				stmt.setNull(idx++, Types.NUMERIC);
			}else{
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			}
			if(fromProcess){
				stmt.setNull(idx++, Types.NUMERIC);
			}else{
				stmt.setLong(idx++, getSession().getWorkstation().getID());
			}
			stmt.execute();
			abslogprocessjobId = stmt.getLong(5);
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return abslogprocessjobId;
	}
	
	/**
	 * True when process 12 and the current plant's row for it are both active. A missing row or a
	 * handled error gives false.
	 */
	public boolean isProcessActivatedForCurrPlant() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			String sqlStatement = " select 1 from plantprocess pp, process p " +
								  "  where p.process_id = pp.process_id and p.process_id = ? " +
								  "     and p.active = 'Y' and pp.active = 'Y' " +
								  "      and pp.plant_id = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, 12L);
				stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					result = rs.getInt(1);
					if (rs.wasNull()) {
						result = 0;
					}
				}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result == 1;
	}
	

	/**
	 * Calls an export function with the plant process id and the current time, and returns its
	 * integer result. Exceptions from the call propagate, because there is no catch.
	 */
	public int runCollectProcess(PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{? = call pack_isapexport.export(? , ?)}");
			stmt.registerOutParameter(1, Types.INTEGER);
			stmt.setLong(2, plantProcess.getID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.execute();
			return stmt.getInt(1);
		} finally {
			DbUtils.close(stmt);
		}		
	}
	
	/**
	 * Writes one CSV-like line from the current row of exportFile's result set, with every field
	 * separated by ';'.
	 */
	private void exportLine(BufferedWriter exportFile, ResultSet rs) throws Exception {						
		StringBuffer sbuff = new StringBuffer(1024);
		String BTBU_COLUMN_NAME = "BTBU";
		sbuff.delete(0, sbuff.length());
		
		ResultSetMetaData metaData = rs.getMetaData();
		// columns 8 to 89 are written in order, separated by ';'
		for (int i = 8;i < 45+45;i++) {
			// A null column adds nothing but still gets its separator, which keeps field positions
			// fixed: the values a, null, b become "a;;b".
			if (rs.getString(i) != null) {
				String value = rs.getString(i);
				// In the BTBU column only, every '.' is replaced with ','.
				if (metaData.getColumnName(i).equals(BTBU_COLUMN_NAME)){
					String ISAP_EXPORT_BTBU_DECIMAL_SEPPARATOR = ".";
					value = value.replace(ISAP_EXPORT_BTBU_DECIMAL_SEPPARATOR, ",");
				}
				sbuff.append(value);
			}
			sbuff.append(";");
		}
		// Removes the trailing ';', so the 82 fields from columns 8 to 89 are joined by 81
		// separators.
		sbuff.delete(sbuff.length()-1, sbuff.length());
		sbuff.append("\n");
		exportFile.write(sbuff.toString());
	}
	
	/**
	 * A negative plantId is replaced with the current session plant; 0 and positive ids are passed
	 * unchanged. Errors from the call and from closing propagate.
	 */
	public void processDeliveryEfficiencyCheck(long plantId) throws Exception {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_deliveryefficiency.customers_check(?,?)}");
			if(plantId < 0)
				plantId = getSession().getCurrentBusinessUnit().getPlant().getID();
			stmt.setLong(1, plantId);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.execute();
		} finally {    
			DbUtils.close(stmt);    	    			    		
		}	
	}
	
	/**
	 * Passes the plant, the run's log job and the session user, so plantProcess must carry an
	 * AbsLogProcessJob. Call errors propagate, and close errors are only logged.
	 */
	public void processChargeToProductWeekly(PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_changetoproduct.chargetoproductweekly(?, ?, ?)}");
			int idx = 1;
			stmt.setLong(idx++, plantProcess.getPlant().getID());
			stmt.setLong(idx++, plantProcess.getAbsLogProcessJob().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * Same arguments and error handling as the weekly variant, but calls the daily procedure.
	 */
	public void processChargeToProductDaily(PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call pack_changetoproduct.chargetoproductdaily(?, ?, ?)}");
			int idx = 1;
			stmt.setLong(idx++, plantProcess.getPlant().getID());
			stmt.setLong(idx++, plantProcess.getAbsLogProcessJob().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * Passes the plant, the run's log job and the session user in the same order as the
	 * charge-to-product calls.
	 */
	public void processFillProdProcBufferSnapshot(PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call FillProdProcBufferSnapshot(?, ?, ?)}");
			int idx = 1;
			stmt.setLong(idx++, plantProcess.getPlant().getID());
			stmt.setLong(idx++, plantProcess.getAbsLogProcessJob().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.execute();
		} finally {    
			try {
				DbUtils.close(stmt);    	    			    		
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
	
	/**
	 * Unlike the similar calls above, catches every exception from the call and only logs it, so a
	 * failure here does not reach the caller.
	 */
	public void processGenerateDeliveryLot(PlantProcess plantProcess) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call guaranteedminimumdelivery.createdeliveryload(?, ?, ?)}");
			int index = 1;
			stmt.setLong(index++, plantProcess.getPlant().getID());
			stmt.setLong(index++, plantProcess.getAbsLogProcessJob().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {    
			DbUtils.close(stmt);    	    			    		
		}
	}
	
	/**
	 * Counts status-1 rows of the process for the current plant. The method returns true only when
	 * that count is 2 or more.
	 */
	public boolean isProcessActiveAndStartedForCurrentPlant(int processID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(1)\n" +
								  "  from PROCESS P\n" +
								  "  join PLANTPROCESS PP\n" +
								  "    on P.PROCESS_ID = PP.PROCESS_ID\n" +
								  "   and P.PROCESS_ID = ?\n" +
								  "   and PP.PLANT_ID = ?\n" +
								  "   and PP.STATUS = ?";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setInt(1, processID);
				stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getID());
				stmt.setInt(3, 1);
				rs = stmt.executeQuery();
				if (!rs.next())
					return false;
				
				return rs.getInt(1) > 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Returns the code and name of the first plant, other than the current one, that has a
	 * status-1 row for the process. The returned Plant has no id set, and null means none was
	 * found.
	 */
	public Plant getOtherPlantProcessInProgress(int processID, long currentPlantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Plant plant = null;
		try {
			// The status value is placed into the SQL text with formatted(1) rather than bound, so
			// only the process and plant ids are parameters.
			String sqlStatement = ("       select P.CODE, P.NAME\n" +
								   "         from PLANTPROCESS PP\n" +
								   "         join PLANT P\n" +
								   "           on PP.PLANT_ID = P.PLANT_ID\n" +
								   "        where PP.PROCESS_ID = ?\n" +
								   "     and P.PLANT_ID <> ?\n" +
								   "          and PP.STATUS = %d\n").formatted(1);
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setInt(idx++, processID);
				stmt.setLong(idx, currentPlantID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					idx = 1;
					plant = new Plant();
					plant.setCode(rs.getString(idx++));
					plant.setName(rs.getString(idx));
				}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plant;
	}
}
