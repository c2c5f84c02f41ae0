/*
 * Persists general user instructions: one header row each, plus per-language short descriptions
 * and long instruction texts, plus child per-screen records. The constructor hands the base class
 * its insert, update, delete, load and lock SQL, and the description helper gets its table name
 * once the bean is built. Inserts and updates bind the header through one shared routine and then
 * pass both text lists to the helper. After either write, the per-screen children are saved
 * according to each one's flag. Bulk reads take the texts from a single left join, while single
 * reads fetch them through the helper.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.applicationaccess.UserInstructionPerScreen;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralUserInstruction extends PersistenceDelegate<GeneralUserInstruction> {

    /**
     * Shared with the rest of the class: initialized in postConstruct, then used by loadInfo and
     * getGeneralUserInstructionsForCode to read texts, and by createOrStore to write them.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDGeneralUserInstruction(
            DescriptionObjectPDHelper pdDescriptionObject
    ) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The statements are built once here and kept in inherited fields; each builder's
        // placeholder order must match the binding order in createOrStore and loadInfo.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @PostConstruct
    public void postConstruct() {
        // Runs after construction, so the helper is told its description table before any load or
        // store call reaches it.
        pdDescriptionObject.initialize("GENERALUSERINSTRUCTION_DESC");
    }

    @Override
    protected void actionsAfterStorePO(GeneralUserInstruction obj) throws ServerArchipelException {
        final var generalUserInstruction = obj;
        // Called after every header update and, through actionsAfterCreatePO, after every insert
        // too, so a new instruction's screens are written once its ID has been assigned.
        storeAllScreens(generalUserInstruction, generalUserInstruction.getAllScreens());
    }

    @Override
    protected void actionsAfterCreatePO(GeneralUserInstruction obj) throws ServerArchipelException {
        // Creation reuses the update path, so screen children are handled the same way in both
        // cases.
        actionsAfterStorePO(obj);
    }

    @Override
    public List<GeneralUserInstruction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        final var con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Keyed by instruction ID because the join returns one row per language; the linked map
        // keeps the first-seen order of the query.
        final var instructionMap = new LinkedHashMap<Long, GeneralUserInstruction>();
        try {
            var sqlStatement = getSQLSelectAll();
            final var sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // The base query ends in "where 0=0", so the criteria can always be appended with
                // AND.
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc); //bind values to variables
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                var index = 1;
                // Column 1 is the ID; after this read, index is 2.
                final var id = rs.getLong(index++);
                // Is the generaluserinstruction in the instructions map? If not put it.
                GeneralUserInstruction generaluserinstruction = instructionMap.get(id);
                if (generaluserinstruction == null) {
                    generaluserinstruction = new GeneralUserInstruction(id);
                    generaluserinstruction.setCode(rs.getString(index++));
                    generaluserinstruction.setDateActive(rs.getDate(index++));
                    generaluserinstruction.setDateInactive(rs.getDate(index++));
                    generaluserinstruction.setSystemUserID(rs.getLong(index++));
                    generaluserinstruction.setTimestamp(rs.getTimestamp(index++));
                    generaluserinstruction.setEndDateAutoMsg(rs.getDate(index++));
                    generaluserinstruction.setAllDescriptions(new ArrayList<>());
                    generaluserinstruction.setAllInstructions(new ArrayList<>());
                    instructionMap.put(id, generaluserinstruction);
                } else {
                    // A repeated instruction skips its six header columns, so index moves from 2
                    // to 8, the same position a new instance reaches after reading columns 2 to 7.
                    index += 6;
                }
                // For Descriptions/Long Descriptions we do NOT use loadCodesAndDescriptions; they come from the joined
                // description columns.
                final var languageId = rs.getLong(index++);
                // For an instruction with no description rows, the left join yields NULL here,
                // which getLong returns as 0; such an instruction keeps empty description and
                // instruction lists.
                if (languageId > 0) {
                    final var description = rs.getString(index++);
                    final var instruction = PersistenceDelegate.getStrFromReader(rs.getCharacterStream(index++));
                    final var language = new Language();
                    language.setID(languageId);
                    // And now store descriptions and long descriptions
                    var descObj = new DescriptionObject();
                    descObj.setLanguage(language);
                    descObj.setDescription(description);
                    generaluserinstruction.getAllDescriptions().add(descObj);
                    descObj = new DescriptionObject();
                    descObj.setLanguage(language);
                    descObj.setDescription(instruction);
                    generaluserinstruction.getAllInstructions().add(descObj);
                }
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Copies the values in map order, one instance per instruction, however many language rows
        // it had.
        return new ArrayList<>(instructionMap.values());
    }

    public GeneralUserInstruction getGeneralUserInstructionsForCode(String code, Date date) throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GeneralUserInstruction generaluserinstruction = null;

        try {
            // The date is bound twice to select the instruction active on that day: dateactive <=
            // date < dateinactive. For example, a date equal to dateinactive is excluded.
            String sqlStatement = "SELECT g.generaluserinstruction_id, g.code, g.dateactive, g.dateinactive, g.systemuser_id, g.timestamp, g.enddateautomsg \n"
                    + "FROM generaluserinstruction g \n"
                    + "WHERE g.code = ? \n"
                    + "      AND g.dateactive <= ? \n"
                    + "      AND g.dateinactive > ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, code);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            rs = stmt.executeQuery();

            // Only the first matching row is used; if nothing matches, the method returns null.
            if (rs.next()) {
                index = 1;
                generaluserinstruction = new GeneralUserInstruction(rs.getLong(index++));
                generaluserinstruction.setCode(rs.getString(index++));
                generaluserinstruction.setDateActive(rs.getDate(index++));
                generaluserinstruction.setDateInactive(rs.getDate(index++));
                generaluserinstruction.setSystemUserID(rs.getLong(index++));
                generaluserinstruction.setTimestamp(rs.getTimestamp(index++));
                generaluserinstruction.setEndDateAutoMsg(rs.getDate(index++));

                // descriptions and long descriptions
                final var descriptionsAndLongDescriptions = pdDescriptionObject.loadCodesAndDescriptions(generaluserinstruction.getID());
                generaluserinstruction.setAllDescriptions((ArrayList<DescriptionObject>) descriptionsAndLongDescriptions.get(0));
                generaluserinstruction.setAllInstructions((ArrayList<DescriptionObject>) descriptionsAndLongDescriptions.get(1));
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return generaluserinstruction;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, GeneralUserInstruction po) throws Exception {
        int index = 1;
        final var generaluserinstruction = po;
        // The caller's statement is the LOAD query, with the ID as its only parameter.
        stmt.setLong(1, generaluserinstruction.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if ( !rs.next()) {
                throw new SQLException("", "", 1403);                                   // set for NO_DATA_FOUND if no row exists
            }
            // Column 1 is the ID already held by the object, so reading starts at column 2.
            index = 2;
            generaluserinstruction.setCode(rs.getString(index++));
            generaluserinstruction.setDateActive(rs.getDate(index++));
            generaluserinstruction.setDateInactive(rs.getDate(index++));
            generaluserinstruction.setSystemUserID(rs.getLong(index++));
            generaluserinstruction.setTimestamp(rs.getTimestamp(index++));
            generaluserinstruction.setEndDateAutoMsg(rs.getDate(index++));

            // descriptions and long descriptions
            final var descriptionsAndLongDescriptions = pdDescriptionObject.loadCodesAndDescriptions(generaluserinstruction.getID());
            generaluserinstruction.setAllDescriptions((ArrayList<DescriptionObject>) descriptionsAndLongDescriptions.get(0));
            generaluserinstruction.setAllInstructions((ArrayList<DescriptionObject>) descriptionsAndLongDescriptions.get(1));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(GeneralUserInstruction po) throws ServerArchipelException {
        final var generaluserinstruction = po;
        generaluserinstruction.setAllScreens(loadAllScreens(generaluserinstruction.getID()));
    }

    /**
     * Binds both statements in the order of their placeholders. An insert gets ID, the six fields,
     * then 7 in all. An update gets the six fields at positions 1 to 6 and the ID at 7 for its
     * where clause.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception {

        long id = 0L;
        int index = 1;
        final var generaluserinstruction = (GeneralUserInstruction) po;
        if (createOperation) {
            try {
                // A new ID comes from the table's next-ID lookup and is written into the object
                // before binding, so the description helper and the screen children later see it.
                id = getTableNextID(Transaction.getConnection(), "GENERALUSERINSTRUCTION");
            } catch (final SQLException ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            generaluserinstruction.setID(id);
            stmt.setLong(1, generaluserinstruction.getID());
            index++;
        }
        stmt.setString(index++, generaluserinstruction.getCode());
        stmt.setDate(index++, generaluserinstruction.getDateActive());
        stmt.setDate(index++, generaluserinstruction.getDateInactive());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current time, not the value held on the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setDate(index++, generaluserinstruction.getEndDateAutoMsg());
        if ( !createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matches no row fails with the same vendor code that loadInfo uses for a
        // missing row.
        if ( !createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        // Texts are written after the header row on both paths, using the ID that is now on the
        // object.
        pdDescriptionObject.storeDescriptions(generaluserinstruction.getID(), sysUserID, generaluserinstruction.getAllDescriptions(), generaluserinstruction.getAllInstructions());
        // Returns the generated ID on create; on store, id stays 0 and the value is discarded.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, GeneralUserInstruction po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, GeneralUserInstruction po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        return "select gui.GENERALUSERINSTRUCTION_ID, gui.CODE, gui.DATEACTIVE, gui.DATEINACTIVE, gui.SYSTEMUSER_ID, gui.TIMESTAMP, gui.ENDDATEAUTOMSG,  "
                + "guid.LANGUAGE_ID, guid.DESCRIPTION, guid.INSTRUCTION  from GENERALUSERINSTRUCTION gui  left join GENERALUSERINSTRUCTION_DESC guid  "
                + "on gui.GENERALUSERINSTRUCTION_ID = guid.GENERALUSERINSTRUCTION_ID  where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return "select GENERALUSERINSTRUCTION_ID, CODE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP, ENDDATEAUTOMSG from GENERALUSERINSTRUCTION where GENERALUSERINSTRUCTION_ID = ?";
    }

    private static String getSQLInsert() {
        return "insert into GENERALUSERINSTRUCTION (GENERALUSERINSTRUCTION_ID, CODE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP, ENDDATEAUTOMSG ) values ( "
                + getParams(7) + " )";
    }

    private static String getSQLUpdate() {
        return "update GENERALUSERINSTRUCTION set CODE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? , ENDDATEAUTOMSG = ? where GENERALUSERINSTRUCTION_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from GENERALUSERINSTRUCTION where GENERALUSERINSTRUCTION_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from GENERALUSERINSTRUCTION where GENERALUSERINSTRUCTION_ID = ? for update ";
    }

    //########     helper methods      ############################################
    private List<UserInstructionPerScreen> loadAllScreens(long generalUserInstructionID) throws ServerArchipelException {
        final var sc = new SelectionCriteria();
        // Selects the per-screen records whose generalUserInstruction condition holds this
        // instruction's ID.
        sc.addCondition("generalUserInstruction", 1, Long.valueOf(generalUserInstructionID), 9);
        return genericGetAll(sc, UserInstructionPerScreen.class);
    }

    private void storeAllScreens(GeneralUserInstruction generalUserInstruction, List<UserInstructionPerScreen> screens)
            throws ServerArchipelException {
        // A null list means there are no screen changes; an empty list has the same effect.
        if (screens == null) {
            return;
        }
        final Iterator<UserInstructionPerScreen> it = screens.iterator();
        while (it.hasNext()) {
            final var uips = it.next();
            // The parent reference is set on each child before its write, so every create or
            // update refers to this instruction.
            uips.setGeneralUserInstruction(generalUserInstruction);
            // 'D' deletes by ID, 'I' inserts and 'U' updates; any other flag leaves the record
            // untouched.
            switch (uips.getDbFlag()) {
                case 'D':
                    genericRemove(uips.getID(), UserInstructionPerScreen.class);
                    break;
                case 'I':
                    genericCreate(uips);
                    break;
                case 'U':
                    genericStore(uips);
                    break;
                default:
                    break;
            }
        }
    }
}
