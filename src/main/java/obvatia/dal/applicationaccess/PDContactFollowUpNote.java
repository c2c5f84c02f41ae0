/*
 * Reads and writes follow-up notes in the CONTACTFOLLOWUPNOTE table as a child persistence
 * delegate whose parent key is CONTACT_ID. The generic load, loadAll, create and store map twelve
 * columns to ContactFollowUpNote in one fixed order that the SQL builders and the read and bind
 * code share. Create and store both go through createOrStore, which takes a fresh ID on create.
 * Two DTO queries serve the RA mobile app: one lists a contact's notes, and the other returns
 * notes for given customers that have no CONTACTFOLLOWUPNOTERASYNC row yet. A helper builds and
 * saves a note that records a route check-in approval or rejection for the session user.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;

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
public class PDContactFollowUpNote extends PDPOChild<ContactFollowUpNote>{

    /**
     * Value bound for C.SHOWONROUTELIST in getNewContactFollowUpNotes, so only contacts carrying
     * this flag value yield notes.
     */
    private static final String YES = "Y";
    
    /**
     * Module lookup that createOrStore consults on every create and store to choose which of the
     * note's two timestamps fills the CREATIONTIMESTAMP and TIMESTAMP columns.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    
    public PDContactFollowUpNote(){
        // The insert, update and delete SQL go to the base class, and the placeholder order of the
        // insert and update text must match the bind order in createOrStore.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        // LOAD holds the single-row select by note ID; load below builds the same text itself
        // rather than reading LOAD.
        LOAD = getSQLSelectOneRecord();
    }
    
    /**
     * Returns every note whose CONTACT_ID equals parentID, in database order because the query has
     * no ORDER BY. Columns are read by position in the order of getSQLSelectAll, so adding a
     * column means changing both. Each note's contact is a stub that holds only its ID. The list
     * is created only after the query runs, so null comes back if an earlier step fails and the
     * handler returns.
     */
    @Override
    public List<ContactFollowUpNote> loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        List<ContactFollowUpNote> result = null; 

        try{
            String loadAll = getSQLSelectAll();

            stmtLoadAll = con.prepareStatement(loadAll);             
            stmtLoadAll.setLong(1, parentID);
            
            rs = stmtLoadAll.executeQuery();       
            result = new ArrayList<>(); 
            while (rs.next()) {
                int index = 1;
                
                ContactFollowUpNote contactFollowUpNote = new ContactFollowUpNote(rs.getLong(index++));
                contactFollowUpNote.setContact(new Contact(rs.getLong(index++)));
                contactFollowUpNote.setCreationTimestamp(rs.getTimestamp(index++));
                contactFollowUpNote.setCreatedByUserName(rs.getString(index++));
                contactFollowUpNote.setCreatedByUserFullName(rs.getString(index++));
                contactFollowUpNote.setCreatedByUserID(rs.getLong(index++));
                contactFollowUpNote.setNote(rs.getString(index++));
                contactFollowUpNote.setSystemUserName(rs.getString(index++));
                contactFollowUpNote.setSystemUserID(rs.getLong(index++));
                contactFollowUpNote.setTimestamp(rs.getTimestamp(index++));
                contactFollowUpNote.setInternalUseOnly(rs.getInt(index++));
                // The last column is read with plain index because nothing follows it.
                contactFollowUpNote.setCustomerComsName(rs.getString(index));
                result.add(contactFollowUpNote);
            }
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }           
        return result;    
    }

    /**
     * Fills a note whose ID is already set. If no row has that ID, it raises SQLException with
     * vendor code 1403, which reaches ExceptionHandlerServer.handle like any other failure.
     */
    @Override
    public void load(ContactFollowUpNote contactFollowUpNote) throws ServerArchipelException {
        int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contactFollowUpNote.getID());
            
            rs = stmt.executeQuery();
            
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            // Column 1 is the ID already on the object, so reading starts at column 2, CONTACT_ID.
            index = 2;
            contactFollowUpNote.setContact(new Contact(rs.getLong(index++)));
            contactFollowUpNote.setCreationTimestamp(rs.getTimestamp(index++));
            contactFollowUpNote.setCreatedByUserName(rs.getString(index++));
            contactFollowUpNote.setCreatedByUserFullName(rs.getString(index++));
            contactFollowUpNote.setCreatedByUserID(rs.getLong(index++));
            contactFollowUpNote.setNote(rs.getString(index++));
            contactFollowUpNote.setSystemUserName(rs.getString(index++));
            contactFollowUpNote.setSystemUserID(rs.getLong(index++));
            contactFollowUpNote.setTimestamp(rs.getTimestamp(index++));
            contactFollowUpNote.setInternalUseOnly(rs.getInt(index++));
            contactFollowUpNote.setCustomerComsName(rs.getString(index));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * On create it binds 12 values in insert column order, starting with a fresh ID from
     * getTableNextID that is also written back to the note. On store the 11 SET values start at
     * index 1, and the note's ID goes last, into the WHERE placeholder at index 12. SYSTEMUSER_ID
     * gets sysUserID, not the note's own system user ID. It returns the new ID on create and 0 on
     * store.
     */
    private long createOrStore(PreparedStatement stmt, long parentID, ContactFollowUpNote contactFollowUpNote, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int index = 1;

        if (createOperation) {
            try {
                // Any failure to get the next ID is rethrown as SQLException with a localized
                // message, which keeps the SQLException-only signature of create.
                id = getTableNextID("CONTACTFOLLOWUPNOTE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            contactFollowUpNote.setID(id);
            stmt.setLong(index++, contactFollowUpNote.getID());
        }
        
        stmt.setLong(index++, parentID);
        // On create without the ROUTEASSISTANTFIREBASE module, the CREATIONTIMESTAMP column is
        // filled from getTimestamp(), not getCreationTimestamp(). Updates, and creates with the
        // module, always bind getCreationTimestamp() here.
        if (createOperation && !systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTFIREBASE)) {
            stmt.setTimestamp(index++, contactFollowUpNote.getTimestamp());
        } else {
            stmt.setTimestamp(index++, contactFollowUpNote.getCreationTimestamp());
        }
        stmt.setString(index++, contactFollowUpNote.getCreatedByUserName());
        stmt.setString(index++, contactFollowUpNote.getCreatedByUserFullName());
        stmt.setLong(index++, contactFollowUpNote.getCreatedByUserID());
        stmt.setString(index++, contactFollowUpNote.getNote());
        stmt.setString(index++, contactFollowUpNote.getSystemUserName());
        stmt.setLong(index++, sysUserID);
        
        // The TIMESTAMP column follows the module too. On create without the module, both columns
        // get getTimestamp(). With the module, both get getCreationTimestamp(). On update without
        // the module, CREATIONTIMESTAMP gets getCreationTimestamp() and TIMESTAMP gets
        // getTimestamp().
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTFIREBASE)) {
            stmt.setTimestamp(index++, contactFollowUpNote.getCreationTimestamp());
        } else {
           stmt.setTimestamp(index++, contactFollowUpNote.getTimestamp());
        }
        
        stmt.setInt(index++, contactFollowUpNote.getInternalUseOnly());
        stmt.setString(index++, contactFollowUpNote.getCustomerComsName());
          
        // On update the ID fills the WHERE placeholder after the 11 SET values.
        if (!createOperation) {
            stmt.setLong(index, contactFollowUpNote.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matched no row raises SQLException with vendor code 1403; inserts are not
        // checked this way.
        if (!createOperation && (rows == 0)) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }
    
    @Override
    public long create(PreparedStatement stmt, long parentID, ContactFollowUpNote contactFollowUpNote, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, contactFollowUpNote, sysUserID, true);
    }
    
    @Override
    public void store(PreparedStatement stmt, long parentID, ContactFollowUpNote contactFollowUpNote, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, contactFollowUpNote, sysUserID, false);
    }

    /**
     * The parent key is the note's contact ID. po must be a ContactFollowUpNote with a contact
     * set, or the cast or the getContact().getID() call throws.
     */
    @Override
    public long getParentID(PersistentObject po) {
        ContactFollowUpNote contactFollowUpNote = (ContactFollowUpNote) po;
        return contactFollowUpNote.getContact().getID();
    }

    /**
     * The column order here is the read order in loadAll, so the two must change together.
     */
    private static String getSQLSelectAll() {
        return  " select CONTACTFOLLOWUPNOTE_ID," +
                " CONTACT_ID," +
                " CREATIONTIMESTAMP," +
                " CREATEDBYUSERNAME," +
                " CREATEDBYUSERFULLNAME," +
                " CREATEDBYUSER_ID," +
                " NOTE," +
                " SYSTEMUSERNAME," +
                " SYSTEMUSER_ID," +
                " TIMESTAMP," +
                " INTERNALUSEONLY," +
                " CUSTOMERCOMSNAME " +
                " from CONTACTFOLLOWUPNOTE " +
                " where CONTACT_ID = ? ";
    }

    /**
     * Same columns as getSQLSelectAll, but keyed by note ID; both load and LOAD use this text.
     */
    private static String getSQLSelectOneRecord() {
        return  " select CONTACTFOLLOWUPNOTE_ID," +
                " CONTACT_ID," +
                " CREATIONTIMESTAMP," +
                " CREATEDBYUSERNAME," +
                " CREATEDBYUSERFULLNAME," +
                " CREATEDBYUSER_ID," +
                " NOTE," +
                " SYSTEMUSERNAME," +
                " SYSTEMUSER_ID," +
                " TIMESTAMP," +                
                " INTERNALUSEONLY," +
                " CUSTOMERCOMSNAME " +
                " from CONTACTFOLLOWUPNOTE " + 
                " where CONTACTFOLLOWUPNOTE_ID = ? "; 
    }

    /**
     * getParams(12) gives one placeholder per listed column, and createOrStore binds them in this
     * order with the ID first.
     */
    private static String getSQLInsert() {
        return  " insert into CONTACTFOLLOWUPNOTE " +
                " (CONTACTFOLLOWUPNOTE_ID," +
                " CONTACT_ID," +
                " CREATIONTIMESTAMP," +
                " CREATEDBYUSERNAME," +
                " CREATEDBYUSERFULLNAME," +
                " CREATEDBYUSER_ID," +
                " NOTE," +
                " SYSTEMUSERNAME," +
                " SYSTEMUSER_ID," +
                " TIMESTAMP," +
                " INTERNALUSEONLY," +
                " CUSTOMERCOMSNAME ) " +
                " values ( " + getParams(12) + " )";
    }

    /**
     * CONTACT_ID is in the SET list, so store writes whatever parentID it is given.
     */
    private static String getSQLUpdate() {
        return  " update CONTACTFOLLOWUPNOTE " +
                " set" +
                " CONTACT_ID = ?," +
                " CREATIONTIMESTAMP = ?," +
                " CREATEDBYUSERNAME = ?," +
                " CREATEDBYUSERFULLNAME = ?," +
                " CREATEDBYUSER_ID = ?," +
                " NOTE = ?," +
                " SYSTEMUSERNAME = ?," +
                " SYSTEMUSER_ID = ?," +
                " TIMESTAMP = ?," +
                " INTERNALUSEONLY = ?," + 
                " CUSTOMERCOMSNAME = ? " +
                " where CONTACTFOLLOWUPNOTE_ID = ? ";                          
    }

    private static String getSQLDelete() {
        return  "delete from CONTACTFOLLOWUPNOTE " +
                "  where CONTACTFOLLOWUPNOTE_ID = ? ";
    }

    /**
     * Lists every note of one contact for the RA app, with no filter on sync state, and returns an
     * empty list when the contact has none. CREATEDBYUSERFULLNAME is selected twice, as columns 4
     * and 7, so UserFullName and CreatedByUserFullName carry the same value. Both timestamps are
     * read as LocalDateTime and turned into longs by ABSMobileUtils with the RA app code and
     * raVersion.
     */
    public List<ContactFollowUpNoteDTO> getContactFollowUpNotesDTO(long contactId, double raVersion) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContactFollowUpNoteDTO> followUpNotes = new ArrayList<>();
        try {
            String sqlStatement = "select CFN.CONTACTFOLLOWUPNOTE_ID, CFN.NOTE, CFN.CUSTOMERCOMSNAME, CFN.CREATEDBYUSERFULLNAME, " +
                                  "CFN.CREATIONTIMESTAMP, CFN.TIMESTAMP, CFN.CREATEDBYUSERFULLNAME " +
                                  "                   from CONTACTFOLLOWUPNOTE CFN " +
                                  "                  where CFN.CONTACT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, contactId);
            
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                ContactFollowUpNoteDTO contactFollowUpNoteDTO = new ContactFollowUpNoteDTO();
                contactFollowUpNoteDTO.setId(rs.getLong(index++));
                // The contact ID comes from the argument, not the result set, because the query
                // already filters on it.
                contactFollowUpNoteDTO.setContactId(contactId);
                contactFollowUpNoteDTO.setNote(rs.getString(index++));
                contactFollowUpNoteDTO.setCustomerComsName(rs.getString(index++));
                contactFollowUpNoteDTO.setUserFullName(rs.getString(index++));
                contactFollowUpNoteDTO.setCreationTimestamp(ABSMobileUtils.fromLocalDateTimeToLongForMobile(rs.getObject(index++, LocalDateTime.class), MobileAppCode.RA, raVersion));
                contactFollowUpNoteDTO.setTimestamp(ABSMobileUtils.fromLocalDateTimeToLongForMobile(rs.getObject(index++, LocalDateTime.class), MobileAppCode.RA, raVersion));
                contactFollowUpNoteDTO.setCreatedByUserFullName(rs.getString(index++));
                followUpNotes.add(contactFollowUpNoteDTO);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return followUpNotes;
    }

    /**
     * Builds and saves a note for contactID with text from the ContactFollowUpNotes_Res bundle:
     * the approved message for status 1 and the rejected message for any other value, including 0
     * or negatives. The creator and system user names come from the session's user profile.
     * InternalUseOnly and CustomerComsName keep their defaults.
     */
    public void createFollowUpNoteForApprovedOrRejectedWearerTransferTransaction(long contactID, int approvalStatus) throws ServerArchipelException {
        ContactFollowUpNote contactFollowUpNote = new ContactFollowUpNote();

        contactFollowUpNote.setContact(new Contact(contactID));
        
        // approval status 1 means approved
        if(approvalStatus == 1){
           contactFollowUpNote.setNote(getResourceBundle("ContactFollowUpNotes_Res").getString("msgApprovedInRouteCheckIn"));
        } else {
           contactFollowUpNote.setNote(getResourceBundle("ContactFollowUpNotes_Res").getString("msgRejectedInRouteCheckIn"));
        }
        
        contactFollowUpNote.setCreatedByUserID(getSession().getSysUserProfile().getID());
        contactFollowUpNote.setCreatedByUserName(getSession().getSysUserProfile().getName());
        contactFollowUpNote.setCreatedByUserFullName(getSession().getSysUserProfile().getFullName());
        contactFollowUpNote.setSystemUserName(getSession().getSysUserProfile().getName());
        // The timestamp and the creation timestamp are set to the same moment, so both columns are
        // filled whether or not ROUTEASSISTANTFIREBASE is enabled.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        contactFollowUpNote.setTimestamp(now);
        contactFollowUpNote.setCreationTimestamp(now);

        this.create(contactFollowUpNote);        
    }

    /**
     * Returns notes for contacts with STATUS below 4, SHOWONROUTELIST 'Y' and CUSTOMER_LINK_ID in
     * customerIDs, leaving out any note that already has a CONTACTFOLLOWUPNOTERASYNC row from any
     * device or route. Recording the returned IDs with
     * PDContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync makes later calls skip those
     * notes.
     */
    public List<ContactFollowUpNoteDTO> getNewContactFollowUpNotes(List<Long> customerIDs, long routeControlID, long mobileDeviceID, double raVersion) throws ServerArchipelException {
        List<ContactFollowUpNoteDTO> contactFollowUpNotesDTOs = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null or empty list returns a new empty list before any SQL is prepared.
        if (customerIDs == null || customerIDs.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // The left outer join keeps every note, and FNS.CONTACTFOLLOWUPNOTE_ID is null only
            // where no sync row exists, so only unsynced notes pass.
            String sqlStatement = "select FN.CONTACTFOLLOWUPNOTE_ID," +
                                  "       FN.CONTACT_ID," +
                                  "       FN.NOTE," +
                                  "       FN.CUSTOMERCOMSNAME," +
                                  "       FN.CREATEDBYUSERFULLNAME," +
                                  "       FN.CREATIONTIMESTAMP," +
                                  "       FN.TIMESTAMP" +
                                  "  from CONTACT C, CONTACTFOLLOWUPNOTE FN " +
                                  "  left outer join CONTACTFOLLOWUPNOTERASYNC FNS" +
                                  "    on FN.CONTACTFOLLOWUPNOTE_ID = FNS.CONTACTFOLLOWUPNOTE_ID" +
                                  " where FNS.CONTACTFOLLOWUPNOTE_ID is null " +
                                  "	and C.STATUS < ?" +
                                  "    and C.SHOWONROUTELIST = ?" +
                                  "    and C.CONTACT_ID = FN.CONTACT_ID" +
                                  "   and " + prepareConditionsForSqlInSplitted("C.CUSTOMER_LINK_ID", customerIDs.size());
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Binding follows the placeholder order: the status bound, then the flag, then one
            // customer ID per placeholder from prepareConditionsForSqlInSplitted, in list order.
            // For example, 3 customer IDs fill placeholders 3 to 5.
            stmt.setInt(index++, 4);
            stmt.setString(index++, YES);

            for (Long customerID : customerIDs) {
                stmt.setLong(index++, customerID);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                ContactFollowUpNoteDTO contactFollowUpNoteDTO = new ContactFollowUpNoteDTO();
                index = 1;
                contactFollowUpNoteDTO.setId(rs.getLong(index++));
                contactFollowUpNoteDTO.setContactId(rs.getLong(index++));
                contactFollowUpNoteDTO.setNote(rs.getString(index++));
                contactFollowUpNoteDTO.setCustomerComsName(rs.getString(index++));
                contactFollowUpNoteDTO.setUserFullName(rs.getString(index++));
                contactFollowUpNoteDTO.setCreationTimestamp(ABSMobileUtils.fromLocalDateTimeToLongForMobile(rs.getObject(index++, LocalDateTime.class), MobileAppCode.RA, raVersion));
                // The last column is read with plain index because nothing follows it.
                contactFollowUpNoteDTO.setTimestamp(ABSMobileUtils.fromLocalDateTimeToLongForMobile(rs.getObject(index, LocalDateTime.class), MobileAppCode.RA, raVersion));
                contactFollowUpNotesDTOs.add(contactFollowUpNoteDTO);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contactFollowUpNotesDTOs;
    }
    
    

}
