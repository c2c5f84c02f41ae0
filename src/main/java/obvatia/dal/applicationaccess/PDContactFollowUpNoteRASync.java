/*
 * Persists rows of CONTACTFOLLOWUPNOTERASYNC, each recording that a follow-up note, keyed by its
 * CONTACTFOLLOWUPNOTE_ID, was handed to a mobile device under a route control. The constructor
 * sets the SQL the base class uses. The generic getCollection, loadInfo, create and store map the
 * five columns, with create and store sharing createOrStore. addNewContactFollowUpNotesRASync
 * inserts one row per DTO from PDContactFollowUpNote.getNewContactFollowUpNotes, and because that
 * query skips notes with such a row, recorded notes drop out of later results.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactFollowUpNoteRASync;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.MobileDevice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactFollowUpNoteRASync extends PersistenceDelegate<ContactFollowUpNoteRASync>{
    
    public PDContactFollowUpNoteRASync(){
        // The delete and single-row select are keyed by the note ID, like the update.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = " delete from CONTACTFOLLOWUPNOTERASYNC where CONTACTFOLLOWUPNOTE_ID = ? ";
        LOAD = getSQLSelectOneRecord();
    }
    
    
    /**
     * The base select ends in "where 0 = 0", so criteria from getSQLWhere can always be appended
     * with AND, and with no criteria every row returns. Variables are bound only when a where
     * clause was added. The getFetchSize value only sets the list's starting capacity, not its row
     * count.
     */
    @Override
    public List<ContactFollowUpNoteRASync> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContactFollowUpNoteRASync> result = null; 

        try{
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
            result = new ArrayList<>(rs.getFetchSize()); 
            while (rs.next()) {
                int index = 1;
                ContactFollowUpNoteRASync contactFollowUpNoteRASync = new ContactFollowUpNoteRASync(rs.getLong(index++));
                contactFollowUpNoteRASync.setMobileDevice(new MobileDevice(rs.getLong(index++)));
                contactFollowUpNoteRASync.setRouteControl(new RouteControl(rs.getLong(index++)));
                contactFollowUpNoteRASync.setSystemUserID(rs.getLong(index++));
                contactFollowUpNoteRASync.setTimestamp(rs.getTimestamp(index));
                result.add(contactFollowUpNoteRASync);
            }
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }           
        return result;    
    }

    /**
     * Runs the caller's statement for this object's ID and throws SQLException with vendor code
     * 1403 when no row matches. Column 1 is the ID already known, so reading starts at 2. Only the
     * result set is closed here; the statement stays with the caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ContactFollowUpNoteRASync contactFollowUpNoteRASync) throws SQLException {
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong(1, contactFollowUpNoteRASync.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            index = 2;
            contactFollowUpNoteRASync.setMobileDevice(new MobileDevice(rs.getLong(index++)));
            contactFollowUpNoteRASync.setRouteControl(new RouteControl(rs.getLong(index++)));
            contactFollowUpNoteRASync.setSystemUserID(rs.getLong(index++));
            contactFollowUpNoteRASync.setTimestamp(rs.getTimestamp(index));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * The ID is not generated here, so the caller must first set it to the note's ID, since rows
     * are keyed by CONTACTFOLLOWUPNOTE_ID. TIMESTAMP is always the current time, whatever the
     * object holds. An insert binds 5 values with the ID first; an update binds 4 SET values, then
     * the ID at index 5. Both return the object's ID.
     */
    private long createOrStore(PreparedStatement stmt, ContactFollowUpNoteRASync contactFollowUpNoteRASync, long sysUserID, boolean createOperation) throws SQLException {
        int index = 1;

        if (createOperation) {
            stmt.setLong(index++, contactFollowUpNoteRASync.getID());
        }
        
        stmt.setLong(index++, contactFollowUpNoteRASync.getMobileDevice().getID());
        stmt.setLong(index++, contactFollowUpNoteRASync.getRouteControl().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index, contactFollowUpNoteRASync.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matched no row raises SQLException with vendor code 1403.
        if (!createOperation && (rows == 0)) {
            throw new SQLException("", "", 1403);
        }
        return contactFollowUpNoteRASync.getID();
    }

    @Override
    public long create(PreparedStatement stmt, ContactFollowUpNoteRASync contactFollowUpNoteRASync, long sysUserID) throws SQLException {
        return createOrStore(stmt, contactFollowUpNoteRASync, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ContactFollowUpNoteRASync contactFollowUpNoteRASync, long sysUserID) throws SQLException {
        createOrStore(stmt, contactFollowUpNoteRASync, sysUserID, false);
    }


    private static String getSQLSelectAll() {
        return  " select CONTACTFOLLOWUPNOTE_ID," +
                " MOBILEDEVICE_ID," +
                " ROUTECONTROL_ID," +
                " SYSTEMUSER_ID," +
                " TIMESTAMP " +
                "  from CONTACTFOLLOWUPNOTERASYNC " +
                " where 0 = 0 ";
    }

    private static String getSQLSelectOneRecord() {
        return  " select CONTACTFOLLOWUPNOTE_ID," +
                " MOBILEDEVICE_ID," +
                " ROUTECONTROL_ID," +
                " SYSTEMUSER_ID," +
                " TIMESTAMP " +
                "  from CONTACTFOLLOWUPNOTERASYNC " +                 
                " where CONTACTFOLLOWUPNOTE_ID = ? "; 
    }

    private static String getSQLInsert() {
        return  " insert into CONTACTFOLLOWUPNOTERASYNC " +
                " (CONTACTFOLLOWUPNOTE_ID," +
                " MOBILEDEVICE_ID," +
                " ROUTECONTROL_ID," +
                " SYSTEMUSER_ID," +
                " TIMESTAMP) " +
                " values ( " + getParams(5) + " )";
    }

    private static String getSQLUpdate() {
        return  " update CONTACTFOLLOWUPNOTERASYNC " +
                " set" +
                " MOBILEDEVICE_ID = ?," +
                " ROUTECONTROL_ID = ?," +
                " SYSTEMUSER_ID = ?," +
                " TIMESTAMP = ? " +
                " where CONTACTFOLLOWUPNOTE_ID = ? ";
    }

    /**
     * Inserts one sync row per DTO under the given device and route control, stamped with the
     * current system user and time. A null list does nothing. A null routeControlID or
     * mobileDeviceID throws on unboxing inside the try, and that goes to the handler.
     */
    public void addNewContactFollowUpNotesRASync(List<ContactFollowUpNoteDTO> contactFollowUpNotesDTOList, Long routeControlID, Long mobileDeviceID) throws ServerArchipelException {
        if(contactFollowUpNotesDTOList != null){
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;

            String sqlStatement = getSQLInsert();

            for (ContactFollowUpNoteDTO contactFollowUpNote : contactFollowUpNotesDTOList) {
                try {
                    // Each note gets its own statement, closed in finally before the next note is
                    // handled.
                    stmt = con.prepareStatement(sqlStatement);
                    int index = 1;
                    stmt.setLong(index++, contactFollowUpNote.getId());
                    stmt.setLong(index++, mobileDeviceID);
                    stmt.setLong(index++, routeControlID);
                    stmt.setLong(index++, getSysUserID());
                    stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

                    stmt.execute();
                } catch (SQLIntegrityConstraintViolationException ex) {
                    ExceptionHandlerServer.addToLogOnly(MessageFormat.format("CONTACTFOLLOWUPNOTERASYNC record already exists for followup note ID = {0}. A new one will not be created. ", String.valueOf(contactFollowUpNote.getId())));
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                } finally {
                    DbUtils.close(stmt);
                }
            }
        }
    }
    
}
