/*
 * Reads and writes REPAIRTYPEGROUP rows with JDBC on the connection returned by Transaction, and
 * keeps each group's per-language descriptions in step through a DescriptionObjectPDHelper bound
 * to REPAIRTYPEGROUP_DESC. The constructor fills the inherited CREATE, STORE, REMOVE and LOAD SQL
 * strings; create, store and loadInfo receive statements whose placeholders follow that SQL, and
 * create and store share one binder. The query methods build their own SQL and map each row into a
 * RepairTypeGroup or a DTO. On an exception they pass it to ExceptionHandlerServer.handle and, if
 * that returns, return whatever was gathered so far.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RepairTypeGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.CleanScanValidationResultDTO;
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

/**
 * Persistence Delegate Class about: RepairTypeGroup < br/>
 *
 */
@Repository
public class PDRepairTypeGroup extends PersistenceDelegate<RepairTypeGroup> {

    /**
     * Shared by every load and store to read or write the descriptions of a group, keyed by the
     * group id.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDRepairTypeGroup(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // Only the static SQL builders are used here, so the helper has not yet been initialized
        // when these run.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }

    /**
     * Runs after construction, so the helper is bound to REPAIRTYPEGROUP_DESC before any
     * loadDescriptions or storeDescriptions call.
     */
    @PostConstruct
    public void initialize() {
        this.pdDescriptionObject.initialize("REPAIRTYPEGROUP_DESC");
    }

    @Override
    public List<RepairTypeGroup> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RepairTypeGroup> list = new ArrayList<>();
        RepairTypeGroup repairTypeGroup;

        try {
            // The base query ends in "where 0 = 0", so any criteria clause can always be joined
            // with AND, giving "... where 0 = 0 AND <clause>".
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a clause was added, because the base query has no
            // placeholders of its own.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read in SELECT order: id, code, active, usage, user, timestamp. The
                // last read does not increment, so index stops at 6.
                int index = 1;
                repairTypeGroup = new RepairTypeGroup(rs.getLong(index++));
                repairTypeGroup.setCode(rs.getString(index++));
                // Active is true only for the exact string "Y"; null or any other value gives
                // false.
                repairTypeGroup.setActive("Y".equals(rs.getString(index++)));
                repairTypeGroup.setUsage(rs.getInt(index++));
                repairTypeGroup.setSystemUserID(rs.getLong(index++));
                repairTypeGroup.setTimestamp(rs.getTimestamp(index));
                // Issues one more description query for each row read.
                repairTypeGroup.setAllDescriptions
                        (this.pdDescriptionObject.loadDescriptions(repairTypeGroup.getID()));
                list.add(repairTypeGroup);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns the rows mapped before the failure, or an empty list if it failed earlier.
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }


    @Override
    public void loadInfo(PreparedStatement stmt, RepairTypeGroup obj)
            throws Exception {
        ResultSet rs = null;
        try {

            RepairTypeGroup repairTypeGroup = obj;
            // The id is the only placeholder of the LOAD query.
            stmt.setLong(1, repairTypeGroup.getID());
            rs = stmt.executeQuery();

            if (!rs.next()) {
                // No matching row raises an SQLException with empty message and state and vendor
                // code 1403, the same signal store uses when nothing is updated.
                throw new SQLException("", "", 1403);
            }

            // Starts at column 2 because column 1 is the id that is already known.
            int index = 2;
            repairTypeGroup.setCode(rs.getString(index++));
            repairTypeGroup.setActive("Y".equals(rs.getString(index++)));
            repairTypeGroup.setUsage(rs.getInt(index++));
            repairTypeGroup.setSystemUserID(rs.getLong(index++));
            repairTypeGroup.setTimestamp(rs.getTimestamp(index));
            repairTypeGroup.setAllDescriptions
                    (this.pdDescriptionObject.loadDescriptions(repairTypeGroup.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    public List<DTOCodeDesc> getRepairTypesForGroup(long repairTypeGroupID, int usage)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;

        List<DTOCodeDesc> al = new ArrayList<>();
        DTOCodeDesc linkedRepairTypeGroup;

        // Usage 2 selects the CONTAINERREPAIRTYPE tables, and every other value selects
        // REPAIRTYPE. The prefix names the main table, its _DESC table and both id columns, so
        // usage 2 joins CONTAINERREPAIRTYPE_DESC on CONTAINERREPAIRTYPE_ID.
        String tablePrefix = usage == 2 ? "CONTAINERREPAIRTYPE" : "REPAIRTYPE";
        try {
            String sqlStatement =
                    "select RT.CODE,\r\n       RTD.DESCRIPTION\r\n  from " + tablePrefix + " RT\r\n\t join REPAIRTYPEGROUP RTG\r\n\t on RT.REPAIRTYPEGROUP_ID = RTG.REPAIRTYPEGROUP_ID\r\n  join " + tablePrefix +
                    "_DESC RTD\r\n   on RTD." + tablePrefix + "_ID = RT." + tablePrefix +
                    "_ID   and RTD.LANGUAGE_ID = ?\r\n where RTG.REPAIRTYPEGROUP_ID = ?\r\n order by RT.CODE";
            stmt = con.prepareStatement(sqlStatement);
            // Bind variables
            stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().
                    getID());
            // The language is bound before the group id because its placeholder comes first in the
            // SQL text.
            stmt.setLong(index++, repairTypeGroupID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Reset for each row, since index was also used to bind the two parameters.
                index = 1;
                // Each DTO carries the group id that was passed in, not the id of the repair type,
                // so all entries in the list share it.
                linkedRepairTypeGroup = new DTOCodeDesc(repairTypeGroupID);
                linkedRepairTypeGroup.setCode(rs.getString(index++));
                linkedRepairTypeGroup.setDescription(rs.getString(index++));
                al.add(linkedRepairTypeGroup);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    @Override
    public long create(PreparedStatement stmt, RepairTypeGroup obj, long sysUserID)
            throws Exception {
        // Returns the id newly drawn for the row.
        return createOrStore(stmt, obj, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, RepairTypeGroup obj, long sysUserID)
            throws Exception {
        // The id returned by the shared binder is 0 for updates, so it is dropped.
        createOrStore(stmt, obj, sysUserID, false);
    }


    @Override
    public String getDBColumnByProperty(String property) {
        // Only these three property names are accepted, each mapped to the column of the same
        // name; any other name throws IllegalArgumentException.
        return switch (property) {
            case "CODE" -> "CODE";
            case "ACTIVE" -> "ACTIVE";
            case "USAGE" -> "USAGE";
            default -> throw new IllegalArgumentException("Wrong property : " + property);
        };
    }

    private long createOrStore(PreparedStatement stmt, RepairTypeGroup repairTypeGroup,
                               long sysUserID, boolean createOperation) throws Exception {
        // Insert puts the id first and update puts it last. On create the id goes at 1 and code
        // through timestamp at 2 to 6; on store code through timestamp go at 1 to 5 and the id at
        // 6.
        int index = 1;
        long id = 0;

        if (createOperation) {
            try {
                id = this.getTableNextID(Transaction.getConnection(), "REPAIRTYPEGROUP");
            } catch (Exception ex) {
                // Any failure to draw the next id is rethrown as an SQLException with a localized
                // message and the original cause.
                throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // The id is set on the object before binding, so the description store below and the
            // caller both see it.
            repairTypeGroup.setID(id);
            stmt.setLong(1, repairTypeGroup.getID());
            index++;
        }

        stmt.setString(index++, repairTypeGroup.getCode());
        stmt.setString(index++, repairTypeGroup.isActive() ? "Y" : "N");
        stmt.setInt(index++, repairTypeGroup.getUsage());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the server's local clock at write time, not a value from the
        // object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index, repairTypeGroup.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that matched no row raises vendor code 1403; the row count of an insert is not
        // checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        // Descriptions are written only after the main row succeeded, under the same user id.
        this.pdDescriptionObject.storeDescriptions
                (repairTypeGroup.getID(), sysUserID, repairTypeGroup.getAllDescriptions());
        return id;
    }

    private static String getSQLSelectOneRecord() {
        return " select REPAIRTYPEGROUP_ID,\r\n       CODE,\r\n       ACTIVE,\r\n       USAGE,\r\n       SYSTEMUSER_ID,\r\n       TIMESTAMP\r\n  from REPAIRTYPEGROUP\r\n where REPAIRTYPEGROUP_ID = ? ";
    }

    private static String getSQLSelectAll() {
        // The "where 0 = 0" tail is what lets getCollection append its criteria with AND.
        return " select REPAIRTYPEGROUP_ID,\r\n       CODE,\r\n       ACTIVE,\r\n       USAGE,\r\n       SYSTEMUSER_ID,\r\n       TIMESTAMP\r\n  from REPAIRTYPEGROUP\r\n where 0 = 0 ";
    }

    private static String getSQLInsert() {
        // Six placeholders in column order, matching the id-first binding in createOrStore.
        return " insert into REPAIRTYPEGROUP\r\n  (REPAIRTYPEGROUP_ID,\r\n   CODE,\r\n   ACTIVE,\r\n   USAGE,\r\n   SYSTEMUSER_ID,\r\n   TIMESTAMP)\r\nvalues( " + getParams(6) + " ) ";
    }

    private static String getSQLUpdate() {
        return " update REPAIRTYPEGROUP\r\n   set CODE               = ?,\r\n       ACTIVE             = ?,\r\n       USAGE              = ?,\r\n       SYSTEMUSER_ID      = ?,\r\n       TIMESTAMP          = ?\r\n where REPAIRTYPEGROUP_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from REPAIRTYPEGROUP where REPAIRTYPEGROUP_ID = ? ";
    }

    /**
     * Method getServiceChargesRepairTypeGroups
     *
     * @return List<RepairTypeGroup>
     * @throws ServerArchipelException
     */
    public List<RepairTypeGroup> getServiceChargesRepairTypeGroups()
            throws ServerArchipelException {

        // Returns active usage-1 groups that have at least one REPAIRTYPE row, with the
        // description in the session's current language. The inner join on the description table
        // drops groups with no description in that language, and only id, code and description are
        // filled.
        List<RepairTypeGroup> repairTypeGroups = new ArrayList<>();
        Connection connection = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select RTG.REPAIRTYPEGROUP_ID, RTG.CODE, RTGD.DESCRIPTION\n" +
                    "  from REPAIRTYPEGROUP RTG, REPAIRTYPEGROUP_DESC RTGD\n" +
                    " where RTG.REPAIRTYPEGROUP_ID = RTGD.REPAIRTYPEGROUP_ID\n" +
                    "   and RTGD.LANGUAGE_ID = ?\n" +
                    "   and RTG.ACTIVE = ?\n" +
                    "   and RTG.USAGE = ?\n" +
                    "   and exists\n" +
                    "    (select 1\n" +
                    "             from REPAIRTYPE RT\n" +
                    "            where RT.REPAIRTYPEGROUP_ID = RTG.REPAIRTYPEGROUP_ID)\n";
            stmt = connection.prepareStatement(sqlStatement);
            int index = 1;
            // Uses the session's current language, while getRepairTypesForGroup uses the language
            // of the user profile.
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setString(index++, "Y");
            stmt.setInt(index, 1);

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                RepairTypeGroup repairTypeGroup = new RepairTypeGroup(rs.getLong(index++));
                repairTypeGroup.setCode(rs.getString(index++));
                repairTypeGroup.setDescription(rs.getString(index));
                repairTypeGroups.add(repairTypeGroup);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return repairTypeGroups;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return repairTypeGroups;
    }

    public CleanScanValidationResultDTO loadCleanScanVariableServicesData() throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CleanScanValidationResultDTO cleanScanValidationResultDTO = null;
        try {

            // Single-row query from DUAL that yields two 0/1 flags. formatted fills in 1 for the
            // group usage in both subqueries and 2 for the repair type category, so the second
            // flag is 1 only for an active category-2 REPAIRTYPE in an active usage-1 group.
            String sqlString = """
                    select case
                             when exists (select 1
                                     from REPAIRTYPEGROUP VSG
                                    where VSG.USAGE = %d
                                      and VSG.ACTIVE = 'Y') then
                              1
                             else
                              0
                           end as VARIABLESERVICEGROUPDEFINED,
                           case
                             when exists (select 1
                                     from REPAIRTYPE VS
                                     join REPAIRTYPEGROUP SCG
                                       on SCG.REPAIRTYPEGROUP_ID = VS.REPAIRTYPEGROUP_ID
                                    where SCG.USAGE = %d
                                      and SCG.ACTIVE = 'Y'
                                      and VS.CATEGORY = %d
                                      and VS.ACTIVE = 'Y'
                                      and VS.REPAIRTYPEGROUP_ID is not null) then
                              1
                             else
                              0
                           end as VARIABLESERVICEDEFINED
                      from DUAL
                    """.formatted(1, 1, 2);

            stmt = con.prepareStatement(sqlString);
            rs = stmt.executeQuery();

            // The result stays null if no row comes back or if handle returns after an exception;
            // otherwise each flag is true when its value is above 0.
            if (rs.next()) {
                int index = 1;
                cleanScanValidationResultDTO = new CleanScanValidationResultDTO();
                cleanScanValidationResultDTO.setVariableServiceGroupDefined(rs.getLong(index++) > 0);
                cleanScanValidationResultDTO.setVariableServiceDefined(rs.getLong(index) > 0);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return cleanScanValidationResultDTO;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cleanScanValidationResultDTO;

    }

}
