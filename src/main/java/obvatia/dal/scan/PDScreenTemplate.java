/*
 * Reads and writes screen templates and their lines, and resolves which template and components
 * apply to a dialog for a system user or a user group. The constructor hands the five fixed SQL
 * statements to the inherited persistence machinery, which supplies the prepared statements that
 * create, store and loadInfo fill and run; the post-create and post-store hooks then save the
 * template lines under the parent ID. getCollection and the two role-based lookups open their own
 * statements on the current transaction's connection. Description columns come from coalesce over
 * the session language and the EN_US language, so every description query binds those two language
 * IDs before any other parameter.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.scan.ScreenComponent;
import obvatia.bl.scan.ScreenComponentDialog;
import obvatia.bl.scan.ScreenComponentInternalName;
import obvatia.bl.scan.ScreenTemplate;
import obvatia.bl.scan.ScreenTemplateLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDScreenTemplate extends PersistenceDelegate<ScreenTemplate> {
    /**
     * Takes three parameters in order: the session language ID and the EN_US language ID for the
     * two description sub-selects, then the template ID. The template ID is not in the select
     * list, so loadInfo reads CODE from column 1. coalesce returns the session-language
     * description and uses the English one only when that is null.
     */
    private static final String SQL_SELECT_ONE_RECORD = """
            select ST.CODE,
                   ST.DIALOG_ID,
                   coalesce(%s, %s),
                   ST.REMARK,
                   ST.DESCRIPTION,
                   ST.ACCESSMODE,
                   ST.SYSTEMUSER_ID,
                   ST.TIMESTAMP
              from SCREENTEMPLATE ST
             where ST.SCREENTEMPLATE_ID = ?
            """.formatted(getCFsDescriptionSubSelect("ST.DIALOG_ID", "DIALOGS", String.valueOf("?")),
            getCFsDescriptionSubSelect("ST.DIALOG_ID", "DIALOGS", String.valueOf("?")));

    /**
     * The always-true where 0 = 0 lets getCollection append " and " plus the criteria clause
     * without checking whether a where clause exists. Unlike the single-record query, column 1
     * here is SCREENTEMPLATE_ID.
     */
    private static final String SQL_SELECT_ALL = """
            select ST.SCREENTEMPLATE_ID,
            \t\t\t ST.CODE,
                   ST.DIALOG_ID,
                   coalesce(%s, %s),
                   ST.REMARK,
            \t\t   ST.DESCRIPTION,
            \t\t\t ST.ACCESSMODE,
            \t\t\t ST.SYSTEMUSER_ID,
            \t\t\t ST.TIMESTAMP
            \tfrom SCREENTEMPLATE ST
             where 0 = 0
            """.formatted(getCFsDescriptionSubSelect("ST.DIALOG_ID", "DIALOGS", String.valueOf("?")),
            getCFsDescriptionSubSelect("ST.DIALOG_ID", "DIALOGS", String.valueOf("?")));

    /**
     * SCREENTEMPLATE_ID is the last placeholder, so createOrStore binds the seven set values first
     * and the ID at position 8.
     */
    private static final String SQL_UPDATE = """
            update SCREENTEMPLATE
               set CODE          = ?,
                   DIALOG_ID     = ?,
                   REMARK        = ?,
                   DESCRIPTION   = ?,
                   ACCESSMODE    = ?,
                   SYSTEMUSER_ID = ?,
                   TIMESTAMP     = ?
             where SCREENTEMPLATE_ID = ?
            """;

    private static final String SQL_DELETE = """
            delete from SCREENTEMPLATE where SCREENTEMPLATE_ID = ?
            """;

    /**
     * The eight placeholders line up with the eight listed columns, with the new ID first,
     * matching the order createOrStore binds in create mode.
     */
    private static final String SQL_INSERT = """
            insert into SCREENTEMPLATE
            \t(SCREENTEMPLATE_ID,
            \t CODE,
            \t DIALOG_ID,
            \t REMARK,
            \t DESCRIPTION,
            \t ACCESSMODE,
            \t SYSTEMUSER_ID,
            \t TIMESTAMP)
            \tvalues (%S)
            """.formatted(getParams(8));

    /**
     * The for update clause locks the selected row until the surrounding transaction commits or
     * rolls back.
     */
    private static final String SQL_LOCK_AND_GET_UPDATE_INFO =
            """
            select SYSTEMUSER_ID, TIMESTAMP
              from SCREENTEMPLATE
             where SCREENTEMPLATE_ID = ?
               for update
            """;

    /**
     * The parameter order bound in loadInfo and createOrStore relies on these exact statements.
     */
    public PDScreenTemplate() {
        CREATE = SQL_INSERT;
        STORE = SQL_UPDATE;
        REMOVE = SQL_DELETE;
        LOAD = SQL_SELECT_ONE_RECORD;
        LOCK_AND_GET_UPD_INFO = SQL_LOCK_AND_GET_UPDATE_INFO;
    }

    /**
     * Matching templates are returned with dialog ID and dialog description filled, but without
     * their lines.
     */
    @Override
    public List<ScreenTemplate> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<ScreenTemplate> screenTemplates = new ArrayList<>();

        try {

            String sqlStatement = SQL_SELECT_ALL;

            //get where clause
            String sqlWhere = getSQLWhere(sc);
            // getSQLWhere may return null when the criteria add nothing. In that case both the
            // append and the criteria binding are skipped.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The language IDs must be bound first because their placeholders sit in the select
            // list, before any placeholder in the appended where clause. The criteria values
            // therefore start at index 3.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getEnLanguageID());

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                ScreenTemplate screenTemplate = new ScreenTemplate(rs.getLong(index++));
                screenTemplate.setCode(rs.getString(index++));
                screenTemplate.setDialog(new Dialogs(rs.getLong(index++)));
                screenTemplate.getDialog().setDescription(rs.getString(index++));
                screenTemplate.setRemark(rs.getString(index++));
                screenTemplate.setDescription(rs.getString(index++));
                screenTemplate.setAccessMode(rs.getInt(index++));
                screenTemplate.setSystemUserID(rs.getLong(index++));
                screenTemplate.setTimestamp(rs.getTimestamp(index));

                screenTemplates.add(screenTemplate);
            }
        } catch (Exception e) {
            // Any failure, whether from SQL, the language lookup or row mapping, is passed to the
            // server exception handler. The result set and statement are closed either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return screenTemplates;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ScreenTemplate screenTemplate) throws SQLException {
        ResultSet rs = null;

        try {

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getEnLanguageID());
            stmt.setLong(index, screenTemplate.getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            index = 1;
            screenTemplate.setCode(rs.getString(index++));
            screenTemplate.setDialog(new Dialogs(rs.getLong(index++)));
            screenTemplate.getDialog().setDescription(rs.getString(index++));
            screenTemplate.setRemark(rs.getString(index++));
            screenTemplate.setDescription(rs.getString(index++));
            screenTemplate.setAccessMode(rs.getInt(index++));
            screenTemplate.setSystemUserID(rs.getLong(index++));
            screenTemplate.setTimestamp(rs.getTimestamp(index));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(ScreenTemplate screenTemplate) throws ServerArchipelException {
        screenTemplate.setScreenTemplateLines(
                genericLoadAll(screenTemplate.getID(), ScreenTemplateLine.class)
        );
    }

    /**
     * Runs a lookup on every description query. If the lookup fails, the error is only logged and
     * the fixed value 1 is returned, so the query still runs.
     */
    private static long getEnLanguageID() {
        try {
            return
                    HelperService.getIDByCode(
                            "LANGUAGES",
                            "CODE",
                            "LANGUAGE_ID",
                            "EN_US"
                    );
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return 1;
    }

    @Override
    public long create(PreparedStatement stmt, ScreenTemplate screenTemplate, long sysUserID) throws SQLException {
        return createOrStore(stmt, screenTemplate, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ScreenTemplate screenTemplate, long sysUserID) throws SQLException {
        createOrStore(stmt, screenTemplate, sysUserID, false);
    }

    /**
     * Shares the binding between insert and update. The ID goes first on insert and last on
     * update, matching the placement of SCREENTEMPLATE_ID in each statement. For example, create
     * binds ID, code, dialog, remark, description, access mode, user and timestamp at 1 to 8,
     * while store binds the same values minus ID at 1 to 7 and the ID at 8.
     */
    private long createOrStore(PreparedStatement stmt, ScreenTemplate screenTemplate, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int index = 1;

        if (createOperation) {
            try {

                // A failure to obtain the next ID is wrapped in an SQLException carrying a
                // localized message, so callers only deal with SQLException.
                id = getTableNextID("SCREENTEMPLATE");

            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }

            // The ID is set on the object before the insert runs, so actionsAfterCreatePO can
            // store the lines under it.
            screenTemplate.setID(id);

            stmt.setLong(index++, screenTemplate.getID());
        }

        stmt.setString(index++, screenTemplate.getCode());
        // getDialog() must not be null here, because the dialog ID is read from it directly.
        stmt.setLong(index++, screenTemplate.getDialog().getID());
        stmt.setString(index++, screenTemplate.getRemark());
        stmt.setString(index++, screenTemplate.getDescription());
        stmt.setInt(index++, screenTemplate.getAccessMode());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current server time, not the timestamp held by the
        // object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation)
            stmt.setLong(index, screenTemplate.getID());

        int rows = stmt.executeUpdate();

        // Only updates are checked. An insert that fails raises its own SQLException from
        // executeUpdate.
        if (!createOperation && rows == 0){
            throw new SQLException("", "", 1403);
        }

        // Returns 0 in store mode, since id is assigned only when creating.
        return id;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if ("DIALOG_ID".equals(property)) {
            return "ST.DIALOG_ID";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    protected void actionsAfterCreatePO(ScreenTemplate screenTemplate) throws ServerArchipelException {
        genericStoreAll(screenTemplate.getID(), screenTemplate.getScreenTemplateLines());
    }

    @Override
    protected void actionsAfterStorePO(ScreenTemplate screenTemplate) throws ServerArchipelException {
        genericStoreAll(screenTemplate.getID(), screenTemplate.getScreenTemplateLines());
    }

    /**
     * Lists the active components attached to a dialog, each wrapped in its dialog link. SQL
     * errors are only logged, and the rows read so far are returned, possibly an empty list.
     */
    public List<ScreenComponentDialog> getScreenComponentDialog(long dialogID) {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<ScreenComponentDialog> scd = new ArrayList<>();

        try {

            String sqlStatement = """
                         select SCD.SCREENCOMPONENTDIALOG_ID,
                                SC.SCREENCOMPONENT_ID,
                                SC.COMPONENTTYPE,
                                SC.COMPONENTNAME,
                                %s,
                                SC.INTERNALNAME,
                                SC.ACCESSMODE,
                                SC.SYSTEMUSER_ID,
                                SC.TIMESTAMP
                           from SCREENCOMPONENTDIALOG SCD
                           join SCREENCOMPONENT SC
                             on SC.SCREENCOMPONENT_ID = SCD.SCREENCOMPONENT_ID
                          where SCD.DIALOG_ID = ?
                            and SC.ACTIVE = 'Y'
                    """.formatted(getCFsDescriptionSubSelect("SC.SCREENCOMPONENT_ID", "SCREENCOMPONENT"));

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The single description sub-select takes the session language as its only
            // placeholder, so the dialog ID is bound at index 2.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, dialogID);


            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                ScreenComponentDialog screenComponentDialog = new ScreenComponentDialog(rs.getLong(index++));

                ScreenComponent screenComponent = new ScreenComponent(rs.getLong(index++));
                screenComponent.setComponentType(rs.getInt(index++));
                screenComponent.setComponentName(rs.getString(index++));

                String description = rs.getString(index++);
                // A missing description leaves the component's description list untouched instead
                // of setting a list that holds a null value.
                if (description != null) {
                    screenComponent.setAllDescriptions(
                            List.of(new DescriptionObject('X', getSession().getCurrentLanguage(), description))
                    );
                }

                // valueOf throws IllegalArgumentException for a name with no matching enum
                // constant, and that exception is not caught by the SQLException handler below.
                screenComponent.setInternalName(ScreenComponentInternalName.valueOf(rs.getString(index++)));
                screenComponent.setAccessMode(rs.getInt(index++));
                screenComponent.setSystemUserID(rs.getLong(index++));
                screenComponent.setTimestamp(rs.getTimestamp(index));

                screenComponentDialog.setScreenComponent(screenComponent);

                scd.add(screenComponentDialog);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            DbUtils.close(rs, stmt);
        }
        return scd;
    }


    /**
     * Picks, from the user's roles that are active today for the given dialog, the template whose
     * role assignment has the latest DATEACTIVE. It returns that template's access mode and active
     * lines, or null when no role yields a template.
     */
    public ScreenTemplate getScreenComponentsForSystemUserByDialogCode(long systemUserID, long dialogID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The left joins keep the chosen template row even when it has no lines. Because of
            // the ACTIVE = 'Y' filter in the join condition, a line pointing to an inactive
            // component still comes back, but with null component columns.
            String sqlStatement = """
                    with MOST_RECENT_ST as
                     (select ST.SCREENTEMPLATE_ID, ST.ACCESSMODE
                        from SYSTEMUSERROLE SUR
                        join USERROLE UR
                          on SUR.USERROLE_ID = UR.USERROLE_ID
                        join USERROLETEMPLATE URT
                          on URT.USERROLE_ID = UR.USERROLE_ID
                        join SCREENTEMPLATE ST
                          on ST.SCREENTEMPLATE_ID = URT.SCREENTEMPLATE_ID
                       where SUR.SYSTEMUSER_ID = ?
                         and SUR.DATEACTIVE <= ?
                         and SUR.DATEINACTIVE >= ?
                         and ST.DIALOG_ID = ?
                         and UR.ACTIVE = 'Y'
                       order by SUR.DATEACTIVE desc
                       fetch first 1 ROWS only)
                    select MRST.ACCESSMODE,
                           STL.ACCESSMODE,
                           STL.SEQUENCENUMBER,
                           STL.EXPANDED,
                           SC.COMPONENTTYPE,
                           SC.INTERNALNAME
                      from MOST_RECENT_ST MRST
                      left join SCREENTEMPLATELINE STL
                        on MRST.SCREENTEMPLATE_ID = STL.SCREENTEMPLATE_ID
                      left join SCREENCOMPONENTDIALOG SCD
                        on SCD.SCREENCOMPONENTDIALOG_ID = STL.SCREENCOMPONENTDIALOG_ID
                      left join SCREENCOMPONENT SC
                        on SC.SCREENCOMPONENT_ID = SCD.SCREENCOMPONENT_ID
                       and SC.ACTIVE = 'Y'""";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, systemUserID);
            // The same date is bound twice, once for each end of the role's active window, so both
            // bounds are inclusive of today.
            Date currentDate = Date.valueOf(LocalDate.now());
            stmt.setDate(index++, currentDate);//currentDate >= SUR.DATEACTIVE
            stmt.setDate(index++, currentDate);//currentDate <= SUR.DATEINACTIVE
            stmt.setLong(index, dialogID);


            rs = stmt.executeQuery();

            return buildScreenTemplateFromRS(rs);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns after an SQLException. Callers then get null, the
        // same result as when no template is found.
        return null;
    }


    /**
     * This is the same resolution as the system-user variant, but it reads the role assignments
     * from USERGROUPROLE for a user group. It also returns the same result shape.
     */
    public ScreenTemplate getScreenComponentsForUserGroupByDialogCode(long userGroupID, long dialogID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = """
                    with MOST_RECENT_ST as
                     (select ST.SCREENTEMPLATE_ID, ST.ACCESSMODE
                        from USERGROUPROLE UGR
                        join USERROLE UR
                          on UGR.USERROLE_ID = UR.USERROLE_ID
                        join USERROLETEMPLATE URT
                          on URT.USERROLE_ID = UR.USERROLE_ID
                        join SCREENTEMPLATE ST
                          on ST.SCREENTEMPLATE_ID = URT.SCREENTEMPLATE_ID
                       where UGR.USERGROUP_ID = ?
                         and UGR.DATEACTIVE <= ?
                         and UGR.DATEINACTIVE >= ?
                         and ST.DIALOG_ID = ?
                         and UR.ACTIVE = 'Y'
                       order by UGR.DATEACTIVE desc
                       fetch first 1 ROWS only)
                    select MRST.ACCESSMODE,
                           STL.ACCESSMODE,
                           STL.SEQUENCENUMBER,
                           STL.EXPANDED,
                           SC.COMPONENTTYPE,
                           SC.INTERNALNAME
                      from MOST_RECENT_ST MRST
                      left join SCREENTEMPLATELINE STL
                        on MRST.SCREENTEMPLATE_ID = STL.SCREENTEMPLATE_ID
                      left join SCREENCOMPONENTDIALOG SCD
                        on SCD.SCREENCOMPONENTDIALOG_ID = STL.SCREENCOMPONENTDIALOG_ID
                      left join SCREENCOMPONENT SC
                        on SC.SCREENCOMPONENT_ID = SCD.SCREENCOMPONENT_ID
                       and SC.ACTIVE = 'Y'""";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, userGroupID);
            // Both bounds of the group role's active window are compared against today's date.
            Date currentDate = Date.valueOf(LocalDate.now());
            stmt.setDate(index++, currentDate);//currentDate >= UGR.DATEACTIVE
            stmt.setDate(index++, currentDate);//currentDate <= UGR.DATEINACTIVE
            stmt.setLong(index, dialogID);


            rs = stmt.executeQuery();

            return buildScreenTemplateFromRS(rs);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Builds a template from the role-based queries. The template gets no ID, only the access mode
     * and its lines. Returns null when the result set is empty.
     */
    private static ScreenTemplate buildScreenTemplateFromRS(ResultSet rs) throws SQLException {
        //no templates found
        if (!rs.next()) return null;

        ScreenTemplate st = new ScreenTemplate();
        st.setScreenTemplateLines(new ArrayList<>());

        do {
            int index = 1;
            // Every row repeats the single template's access mode, so setting it again on each row
            // leaves the same value.
            st.setAccessMode(rs.getInt(index++));
            // A null line access mode means the left join found no lines. The template is returned
            // with an empty line list.
            int componentAccessMode = rs.getInt(index++);
            // left join => no components built
            if (rs.wasNull()) return st;

            ScreenTemplateLine stl = new ScreenTemplateLine();
            stl.setAccessMode(componentAccessMode);
            // The sequence number is narrowed to short, so a value above 32767 would wrap around.
            stl.setSequenceNumber((short) rs.getInt(index++));
            stl.setExpanded("Y".equals(rs.getString(index++)));

            // An inactive component leaves the component columns null, so that line is skipped.
            if (rs.getString(index + 1) == null) continue;

            // A fresh component is attached to the line's component dialog. Only its type and
            // internal name are filled.
            stl.getScreenComponentDialog().setScreenComponent(new ScreenComponent());
            stl.getScreenComponentDialog().getScreenComponent().setComponentType(rs.getInt(index++));
            stl.getScreenComponentDialog().getScreenComponent().setInternalName(ScreenComponentInternalName.valueOf(rs.getString(index)));

            st.getScreenTemplateLines().add(stl);
        } while (rs.next());

        return st;
    }
}
