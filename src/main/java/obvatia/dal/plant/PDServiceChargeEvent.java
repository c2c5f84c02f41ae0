/*
 * Persists ServiceChargeEvent objects in SERVICECHARGEEVENT, with descriptions kept by
 * DescriptionObjectPDHelper in ServiceChargeEvent_Desc. The constructor fills the inherited
 * statement templates from static builders, including a row-locking select for
 * LOCK_AND_GET_UPD_INFO. create and store both go through createOrStore, whose flag shifts the
 * bind positions between the insert and update layouts. getServiceChargeEventsForBU takes every
 * event from getCollection and turns each into a DTO carrying its business-unit charge.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.ServiceChargeEvent;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDServiceChargeEvent extends PersistenceDelegate<ServiceChargeEvent>{
	
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	/**
	 * Supplies the business-unit charge for each event in getServiceChargeEventsForBU.
	 */
	private PDBUServiceChargeEvent pdbuServiceChargeEvent;
	
	/**
	 * The builders are static, so they can be called here before the instance is fully set up.
	 */
	@Autowired
	public PDServiceChargeEvent(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Must run before any description is loaded or stored, since it tells the helper which table
	 * to use.
	 */
	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("ServiceChargeEvent_Desc");           
	}
	
	@Override
	public List<ServiceChargeEvent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ServiceChargeEvent> al = null;
		
		try {
			// The base query already ends with "where 0=0", so criteria are appended with a
			// leading " AND ".
			String sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<ServiceChargeEvent>(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);
				// Pre-increment from 1 reads column 2 for FACTORYDESCRIPTION, 3 for SYSTEMUSER_ID
				// and 4 for TIMESTAMP.
				int index = 1;

				ServiceChargeEvent servicechargeevent;
				servicechargeevent = new ServiceChargeEvent(id);
				servicechargeevent.setFactoryDescription(rs.getString(++index));
				servicechargeevent.setSystemUserID(rs.getLong(++index));
				servicechargeevent.setTimestamp(rs.getTimestamp(++index));				
				// Descriptions are loaded per row, so N events cost N extra description queries.
				servicechargeevent.setAllDescriptions(pdDescriptionObject.loadDescriptions(servicechargeevent.getID()));

				al.add(servicechargeevent);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Errors while closing are also routed to the handler rather than escaping the finally
			// block.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ServiceChargeEvent servicechargeevent) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(1, servicechargeevent.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);

			// Post-increment from 2 reads the same columns 2, 3 and 4 as getCollection.
			index = 2;
			servicechargeevent.setFactoryDescription(rs.getString(index++));
			servicechargeevent.setSystemUserID(rs.getLong(index++));
			servicechargeevent.setTimestamp(rs.getTimestamp(index++));
			servicechargeevent.setAllDescriptions(
					pdDescriptionObject.loadDescriptions(servicechargeevent.getID()));

		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * On create the id takes parameter 1 and index moves to 2, so description, user and timestamp
	 * land on 2, 3 and 4, matching the insert. On store they land on 1, 2 and 3 and the id on 4,
	 * matching the update's where clause. The result is the new id on create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, ServiceChargeEvent servicechargeevent, long sysUserID,
			boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				// Get next available ID value.
				id = getTableNextID(Transaction.getConnection(), "SERVICECHARGEEVENT");
			} catch (Exception ex) {
				// A failure to draw an id is rethrown as an SQLException with a localized message,
				// keeping the original as its cause.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}

			// The id is set on the object first because storeDescriptions below keys off getID.
			servicechargeevent.setID(id);

			stmt.setLong(1, servicechargeevent.getID());
			++index;
		}
		stmt.setString(index++, servicechargeevent.getFactoryDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) {
			stmt.setLong(index++, servicechargeevent.getID());
		}

		int rows = stmt.executeUpdate();

		// Only an update can miss its row; an insert that fails throws from executeUpdate instead.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		// Descriptions are written on both paths, after the main row.
		pdDescriptionObject.storeDescriptions(servicechargeevent.getID(), sysUserID,
				servicechargeevent.getAllDescriptions());

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ServiceChargeEvent servicechargeevent, long sysUserID) throws Exception {
		return createOrStore(stmt, servicechargeevent, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ServiceChargeEvent servicechargeevent, long sysUserID) throws Exception {
		createOrStore(stmt, servicechargeevent, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return " select SERVICECHARGEEVENT_ID, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP  from SERVICECHARGEEVENT  where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select SERVICECHARGEEVENT_ID, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP  from SERVICECHARGEEVENT  where SERVICECHARGEEVENT_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into SERVICECHARGEEVENT  (SERVICECHARGEEVENT_ID, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " values ( " + getParams(4) + " )";
	}

	private static String getSQLUpdate() {
		return " update SERVICECHARGEEVENT  set "
				+ " FACTORYDESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where SERVICECHARGEEVENT_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from SERVICECHARGEEVENT where SERVICECHARGEEVENT_ID = ? ";
	}

	/**
	 * "for update" locks the row until the transaction ends while returning its last user and
	 * timestamp.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from SERVICECHARGEEVENT where SERVICECHARGEEVENT_ID = ? for update ";
	}

	private static String getSQLInsertDesc() {
		return "insert into SERVICECHARGEEVENT_DESC (SERVICECHARGEEVENT_ID, LANGUAGE_ID, DESCRIPTION, " +
				"SYSTEMUSER_ID, TIMESTAMP ) values ( "+ getParams(5) + " )";
	}

	private static String getSQLUpdateDesc() {
		return "update SERVICECHARGEEVENT_DESC set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where SERVICECHARGEEVENT_ID = ? ";
	}

	private static String getSQLDeleteDesc() {
		return "delete from SERVICECHARGEEVENT_DESC where SERVICECHARGEEVENT_ID = ? ";
	}

	private static String getSQLSelectOneRecordDesc() {
		return "select SERVICECHARGEEVENT_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from " +
				"SERVICECHARGEEVENT_DESC where SERVICECHARGEEVENT_ID = ?";
	}
	
	/**
     * Gets the ServiceChargeEvents connected to the businessunit.
     * @param businessUnitID The ID of the businessUnit.
     */
    public List<DTOServiceChargeEvent> getServiceChargeEventsForBU(long businessUnitID) throws ServerArchipelException
    	{
		// Every event is loaded through getCollection(null) and enriched with its charge for this
		// business unit; if the handler returns after a failure, the DTOs built so far are
		// returned.
		List<DTOServiceChargeEvent> al = new ArrayList<DTOServiceChargeEvent>();
        List<ServiceChargeEvent> sceList;
        DTOServiceChargeEvent dtoServiceChargeEvent;
        
        try {
        	sceList = this.getCollection(null);
        	for(ServiceChargeEvent sce: sceList) {
        		dtoServiceChargeEvent = new DTOServiceChargeEvent(sce.getID());
        		dtoServiceChargeEvent.setEventDescription(sce.getFactoryDescription());
        		dtoServiceChargeEvent.setBuServiceChargeEvent(pdbuServiceChargeEvent
        				.getBUServiceCharge(businessUnitID, sce.getID()));
        		dtoServiceChargeEvent.setSystemUserID(sce.getSystemUserID());
        		dtoServiceChargeEvent.setTimestamp(sce.getTimestamp());
        		al.add(dtoServiceChargeEvent); 
        	}

        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } // end try
        
        return al;
    }
	
	
}
