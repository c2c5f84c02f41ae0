/*
 * Reads and writes container repair types, each tied to a repair type group, with their
 * descriptions in several languages. The constructor fills the inherited CREATE, STORE, REMOVE,
 * LOAD and LOCK_AND_GET_UPD_INFO fields with SQL text, and create, store and loadInfo bind
 * parameters in exactly the column order of that text. List queries return only the
 * current-language description of each record. loadInfo, create and store pass the full set of
 * descriptions through DescriptionObjectPDHelper, which initialize must configure before first
 * use. Code uniqueness and the active types of groups with USAGE 2 are served by standalone
 * queries on the current transaction connection.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.scan.ContainerRepairType;
import obvatia.bl.scan.RepairTypeGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
public class PDContainerRepairType extends PersistenceDelegate<ContainerRepairType> {

    /**
     * Loads and saves the per-language descriptions kept apart from the main table; it is bound to
     * its description table in initialize.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    /**
     * Each SQL string is built once per bean here, so the statements prepared from the inherited
     * fields always match the bind order used in createOrStore and loadInfo.
     */
    @Autowired
    public PDContainerRepairType(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Runs after construction and injection, so the helper knows its description table before
     * loadInfo, create or store call it.
     */
    @PostConstruct
    public void initialize(){
        pdDescriptionObject.initialize("CONTAINERREPAIRTYPE_DESC");
    }

    /**
     * Lists container repair types, optionally filtered by the criteria, each with only the
     * current-language descriptions of itself and its group. Any exception goes to
     * ExceptionHandlerServer and the statement and result set are always closed.
     */
    @Override
    public List<ContainerRepairType> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContainerRepairType> list = new ArrayList<>();
        try {

            // The base query ends in "where 0 = 0", so a criteria clause can always be appended
            // with " and " without checking whether a where already exists.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // The two description subselects come before any criteria placeholder, so positions 1
            // and 2 take the current language ID and criteria binding starts at 3.
            int index = 1;
            stmt
                    .setLong(index++, getSession().getCurrentLanguage().getID());
            stmt
                    .setLong(index++, getSession().getCurrentLanguage().getID());
            // Skipping doBindVariables when there is no where clause keeps the placeholder count
            // equal to the bound count; binding criteria values with no placeholders would fail.
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read strictly in the outer select order of getSQLSelectAll, 1 to 15:
                // ID, CODE, DESCR, group ID, RTG_CODE, RTG_DESCR, then the time, flag and audit
                // columns.
                index = 1;
                ContainerRepairType containerRepairType = new ContainerRepairType(
                        rs.getLong(index++));
                containerRepairType.setCode(rs.getString(index++));
                // Only the description in the current language is known here, so the list holds a
                // single entry; the 'U' flag is passed as the other description objects built in
                // this class pass it.
                List<DescriptionObject> containerRepairTypeDescr = new ArrayList<>();
                containerRepairTypeDescr.add(
                        new DescriptionObject('U', getSession()
                                .getCurrentLanguage(), rs.getString(index++)));
                containerRepairType.setAllDescriptions(containerRepairTypeDescr);
                containerRepairType.setRepairTypeGroup(new RepairTypeGroup(
                        rs.getLong(index++)));
                containerRepairType.getRepairTypeGroup().setCode(rs
                        .getString(index++));
                List<DescriptionObject> repairTypeGroupDescr = new ArrayList<>();
                repairTypeGroupDescr.add(
                        new DescriptionObject('U', getSession()
                                .getCurrentLanguage(), rs.getString(index++)));
                containerRepairType.getRepairTypeGroup().setAllDescriptions(
                        repairTypeGroupDescr);
                containerRepairType.setDefaultTime(rs.getInt(index++));

                containerRepairType.setTimeIncrement(rs.getInt(index++));
                // Flags are stored as "Y"/"N"; any other value, including SQL NULL, reads as
                // false.
                containerRepairType
                        .setAutoAddOnRepairScan("Y".equals(rs.getString(index++)));

                containerRepairType.setSelectableFor(rs.getInt(index++));
                containerRepairType.setActive("Y".equals(rs.getString(index++)));
                containerRepairType.setSystemUserID(rs.getLong(index++));
                containerRepairType.setTimestamp(rs.getTimestamp(index++));
                containerRepairType
                        .setCreationSystemUserID(rs.getLong(index++));
                // The last read uses index without incrementing because column 15 is the final
                // one.
                containerRepairType
                        .setCreationTimestamp(rs.getTimestamp(index));
                list.add(containerRepairType);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Fills an object whose ID is already set from one row of the LOAD query, then replaces its
     * descriptions with the full set loaded through the helper. The statement must be prepared
     * from getSQLSelectOneRecord, which has one language placeholder followed by the ID
     * placeholder.
     */
    @Override
    public void loadInfo(PreparedStatement stmt,
                         ContainerRepairType containerRepairType)
            throws Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            stmt
                    .setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, containerRepairType.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column 1 is the ID the object already carries, so reading starts at column 2,
                // matching the numbered comments in getSQLSelectOneRecord.
                index = 2;
                containerRepairType.setCode(rs.getString(index++));
                containerRepairType.setRepairTypeGroup(new RepairTypeGroup(
                        rs.getLong(index++)));
                containerRepairType.getRepairTypeGroup().setCode(rs
                        .getString(index++));
                // Unlike the list query, this one also reads the group's ACTIVE flag (column 5).
                containerRepairType.getRepairTypeGroup().setActive("Y".equals(rs.getString(index++)));
                List<DescriptionObject> repairTypeGroupDescr = new ArrayList<>();
                repairTypeGroupDescr.add(
                        new DescriptionObject('U', getSession()
                                .getCurrentLanguage(), rs.getString(index++)));
                containerRepairType.getRepairTypeGroup().setAllDescriptions(
                        repairTypeGroupDescr);
                containerRepairType.setDefaultTime(rs.getInt(index++));
                containerRepairType.setTimeIncrement(rs.getInt(index++));
                containerRepairType
                        .setAutoAddOnRepairScan("Y".equals(rs.getString(index++)));
                containerRepairType.setSelectableFor(rs.getInt(index++));
                containerRepairType.setActive("Y".equals(rs.getString(index++)));
                containerRepairType.setSystemUserID(rs.getLong(index++));
                containerRepairType.setTimestamp(rs.getTimestamp(index++));
                containerRepairType
                        .setCreationSystemUserID(rs.getLong(index++));
                containerRepairType
                        .setCreationTimestamp(rs.getTimestamp(index));

                // Overwrites nothing read above except descriptions: the row has no description
                // column for the type itself, so all languages come from the helper.
                containerRepairType
                        .setAllDescriptions(pdDescriptionObject
                                .loadDescriptions(containerRepairType.getID()));

            } else {
                // 1403: no data found
                throw new SQLException("", "", 1403);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Shared by create and store; the two SQL texts differ only in where the ID goes and in the
     * creation audit columns. Create: 1 ID, 2–10 data and modification audit, 11–12 creation
     * audit, matching getParams(12). Store: 1–9 data and modification audit, 10 ID in the where
     * clause. The repair type group must be set or getID on it fails.
     */
    private long createOrStore(PreparedStatement stmt,
                               ContainerRepairType containerRepairType, long sysUserID,
                               boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        if (createOperation) {
            try {
                // A new ID is taken before binding and written to the object, so storeDescriptions
                // below and the caller both see it.
                id = getTableNextID("CONTAINERREPAIRTYPE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            containerRepairType.setID(id);
            stmt.setLong(index++, containerRepairType.getID());
        }

        stmt.setString(index++, containerRepairType.getCode());
        stmt.setLong(index++, containerRepairType.getRepairTypeGroup().getID());
        stmt.setInt(index++, containerRepairType.getDefaultTime());
        stmt.setInt(index++, containerRepairType.getTimeIncrement());
        stmt.setString(index++, containerRepairType.isAutoAddOnRepairScan() ? "Y" : "N");
        stmt.setInt(index++, containerRepairType.getSelectableFor());
        stmt.setString(index++, containerRepairType.isActive() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // LocalDateTime.now() is called separately for the modification and creation times, so on
        // create the two timestamps can differ slightly.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // On store the ID is the last placeholder (the where clause), reached after index has
        // become 10; on create the creation user and time fill positions 11 and 12.
        if (!createOperation) {
            stmt.setLong(index, containerRepairType.getID());
        } else {
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        }
        int rows = stmt.executeUpdate();
        // An update touching no row means the ID is gone; insert gets no such check since it
        // either adds a row or throws.
        if (!createOperation && rows == 0) {
            // 1403: no data found
            throw new SQLException("", "", 1403);
        }
        // Descriptions are written after the main row on both paths, so a new record already
        // exists when its descriptions reference its ID.
        pdDescriptionObject.storeDescriptions(containerRepairType.getID(), sysUserID, containerRepairType.getAllDescriptions());
        // Returns the new ID on create and 0 on store, which ignores it.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt,
                       ContainerRepairType containerRepairType, long sysUserID) throws Exception {
        return createOrStore(stmt, containerRepairType, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt,
                      ContainerRepairType containerRepairType, long sysUserID) throws Exception {
        createOrStore(stmt, containerRepairType, sysUserID, false);
    }

    /**
     * The common table expression exposes computed aliases such as DESCR, RTG_DESCR and RTG_CODE
     * as plain columns, so criteria appended after "where 0 = 0" can filter and refer to them like
     * table columns, as returned by getDBColumnByProperty.
     */
    private static String getSQLSelectAll() {
        return
                "with ALLCONTAINERREPAIRTYPE as\n" + " (select CRT.CONTAINERREPAIRTYPE_ID,\n" + "         CRT.CODE,\r\n"
                        + getCFsDescriptionSubSelect("CRT.CONTAINERREPAIRTYPE_ID", "CONTAINERREPAIRTYPE")
                        + "DESCR,\n" + "       \tCRT.REPAIRTYPEGROUP_ID,\n" + "       \tRTG.CODE RTG_CODE,\n"
                        + getCFsDescriptionSubSelect("RTG.REPAIRTYPEGROUP_ID", "REPAIRTYPEGROUP")
                        + "RTG_DESCR,\n" + "         CRT.DEFAULTTIME,\n" + "         CRT.TIMEINCREMENT,\n"
                        + "         CRT.AUTOADDONREPAIRSCAN,\n" + "         CRT.SELECTABLEFOR,\n"
                        + "         CRT.ACTIVE ACTIVe,\n" + "         CRT.SYSTEMUSER_ID,\n"
                        + "         CRT.TIMESTAMP,\n" + "         CRT.CREATIONSYSTEMUSER_ID,\n"
                        + "         CRT.CREATIONTIMESTAMP\n" + "    from CONTAINERREPAIRTYPE CRT\n"
                        + "    join REPAIRTYPEGROUP RTG\n"
                        + "      on RTG.REPAIRTYPEGROUP_ID = CRT.REPAIRTYPEGROUP_ID)\n" + " select "
                        + "CONTAINERREPAIRTYPE_ID,\n" + "       CODE,\n" + "       DESCR,\n"
                        + "       REPAIRTYPEGROUP_ID,\n" + "       RTG_CODE,\n" + "       RTG_DESCR,\n"
                        + "       DEFAULTTIME,\n" + "       TIMEINCREMENT,\n" + "       AUTOADDONREPAIRSCAN,\n"
                        + "       SELECTABLEFOR,\n" + "       ACTIVE,\n" + "       SYSTEMUSER_ID,\n"
                        + "       TIMESTAMP,\n" + "       CREATIONSYSTEMUSER_ID,\n"
                        + "       CREATIONTIMESTAMP\n" + "  from ALLCONTAINERREPAIRTYPE\n" + " where 0 = 0\n";
    }

    /**
     * Includes a description subselect only for the group; the type's own descriptions come from
     * the helper in loadInfo, in every language instead of one.
     */
    private static String getSQLSelectOneRecord() {
        return " select CRT.CONTAINERREPAIRTYPE_ID,\r\n" + "       CRT.CODE,\r\n" + // 2
                "       CRT.REPAIRTYPEGROUP_ID,\r\n" + // 3
                "       RTG.CODE,\r\n" + // 4
                "       RTG.ACTIVE,\r\n" + // 5
                getCFsDescriptionSubSelect("RTG.REPAIRTYPEGROUP_ID", "REPAIRTYPEGROUP") + ",\n"
                + // 6

                "       CRT.DEFAULTTIME,\r\n" + // 7
                "       CRT.TIMEINCREMENT,\r\n" + // 8
                "       CRT.AUTOADDONREPAIRSCAN,\r\n" + // 9
                "       CRT.SELECTABLEFOR,\r\n" + // 10
                "       CRT.ACTIVE,\r\n" + // 11
                "       CRT.SYSTEMUSER_ID,\r\n" + // 12
                "       CRT.TIMESTAMP,\r\n" + // 13
                "       CRT.CREATIONSYSTEMUSER_ID,\r\n" + // 14
                "       CRT.CREATIONTIMESTAMP\r\n" + // 15
                "  from CONTAINERREPAIRTYPE CRT\r\n" + "  join REPAIRTYPEGROUP RTG\r\n"
                + "    on RTG.REPAIRTYPEGROUP_ID = CRT.REPAIRTYPEGROUP_ID\r\n"
                + " where CRT.CONTAINERREPAIRTYPE_ID = ? ";
    }

    /**
     * Twelve placeholders; their order is the bind order of the create branch in createOrStore.
     */
    private static String getSQLInsert() {
        return " insert into CONTAINERREPAIRTYPE\r\n" + "  (CONTAINERREPAIRTYPE_ID,\r\n" + "   CODE,\r\n"
                + "   REPAIRTYPEGROUP_ID,\r\n" + "   DEFAULTTIME,\r\n" + "   TIMEINCREMENT,\r\n"
                + "   AUTOADDONREPAIRSCAN,\r\n" + "   SELECTABLEFOR,\r\n" + "   ACTIVE,\r\n"
                + "   SYSTEMUSER_ID,\r\n" + "   TIMESTAMP,\r\n" + "   CREATIONSYSTEMUSER_ID,\r\n"
                + "   CREATIONTIMESTAMP)\r\n" + "values( " + getParams(12) + " ) ";
    }

    /**
     * The creation columns are left out so an update keeps the original creator and creation time.
     */
    private static String getSQLUpdate() {
        return " update CONTAINERREPAIRTYPE\r\n" + "   set CODE                = ?,\r\n"
                + "       REPAIRTYPEGROUP_ID  = ?,\r\n" + "       DEFAULTTIME         = ?,\r\n"
                + "       TIMEINCREMENT       = ?,\r\n" + "       AUTOADDONREPAIRSCAN = ?,\r\n"
                + "       SELECTABLEFOR       = ?,\r\n" + "       ACTIVE              = ?,\r\n"
                + "       SYSTEMUSER_ID       = ?,\r\n" + "       TIMESTAMP           = ?\r\n"
                + " where CONTAINERREPAIRTYPE_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from CONTAINERREPAIRTYPE where CONTAINERREPAIRTYPE_ID = ? ";
    }

    /**
     * Reads the last modifier and modification time while locking the row with "for update", so it
     * stays locked until the surrounding transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {

        return " select SYSTEMUSER_ID, TIMESTAMP\r\n" + "  from CONTAINERREPAIRTYPE\r\n"
                + " where CONTAINERREPAIRTYPE_ID = ?\r\n" + "   for update ";
    }

    /**
     * True when at least one row, active or not, has exactly this code under the database's
     * comparison rules; SQL errors go to ExceptionHandlerServer.
     */
    public boolean containerRepairTypeAlreadyExists(String containerRepairTypeCode) throws ServerArchipelException {
        boolean result = false;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select 1\n" + "\tfrom CONTAINERREPAIRTYPE\n" + " where CODE = ?\n";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, containerRepairTypeCode);
            rs = stmt.executeQuery();
            // Only the presence of a row matters, so the first next() decides the result.
            result = rs.next();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Maps a display property to a column of the outer query in getSQLSelectAll. Matching is exact
     * and case-sensitive ("code" and "active" lower case, the others title case); any other name
     * throws IllegalArgumentException, and a null property throws NullPointerException on equals.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("code")) {
            return "CODE";
        } else if (property.equals("Description")) {
            return "DESCR";
        } else if (property.equals("Repair Type Group Description")) {
            return "RTG_DESCR";
        } else if (property.equals("Repair Type Group Code")) {
            return "RTG_CODE";
        } else if (property.equals("Time Increment")) {
            return "TIMEINCREMENT";
        }else if (property.equals("Default Time")) {
            return "DEFAULTTIME";
        } else if (property.equals("active")) {
            return "ACTIVE";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * Returns the active repair types whose group is active and has USAGE 2, with single
     * current-language descriptions set through setDescription instead of description lists. Audit
     * fields, flags and selectability are not read.
     */
    public List<ContainerRepairType> getActiveContainerRepairTypes() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContainerRepairType> repairTypes = new ArrayList<>();
        try {

            // The second subselect is the last select item, so no comma follows it before "from";
            // the group filters sit in the join condition, so groups failing them drop the type
            // from the result.
            String sqlStatement = "select CRT.CONTAINERREPAIRTYPE_ID,\r\n" + "       CRT.CODE,\r\n"
                    + getCFsDescriptionSubSelect("CRT.CONTAINERREPAIRTYPE_ID", "CONTAINERREPAIRTYPE") + ","
                    + "       CRT.DEFAULTTIME,\r\n" + "       CRT.TIMEINCREMENT,\r\n"
                    + "       RTG.REPAIRTYPEGROUP_ID,\r\n" + "       RTG.CODE,\r\n"
                    + getCFsDescriptionSubSelect("RTG.REPAIRTYPEGROUP_ID", "REPAIRTYPEGROUP")
                    + "  from CONTAINERREPAIRTYPE CRT\r\n" + "  join REPAIRTYPEGROUP RTG\r\n"
                    + "    on RTG.REPAIRTYPEGROUP_ID = CRT.REPAIRTYPEGROUP_ID\r\n" + "   and RTG.ACTIVE = ?\r\n"
                    + "   and RTG.USAGE = 2\r\n" + " where CRT.ACTIVE = ?\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Placeholder order follows the text: the two language IDs for the subselects, then
            // "Y" for RTG.ACTIVE in the join, then "Y" for CRT.ACTIVE in the where clause.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setString(index++, "Y");
            stmt.setString(index, "Y");
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Read order is ID, CODE, description, DEFAULTTIME, TIMEINCREMENT, group ID, group
                // CODE, group description, columns 1 to 8.
                index = 1;
                ContainerRepairType containerRepairType = new ContainerRepairType(
                        rs.getLong(index++));
                containerRepairType.setCode(rs.getString(index++));
                containerRepairType.setDescription(rs.getString(index++));
                containerRepairType.setDefaultTime(rs.getInt(index++));
                containerRepairType.setTimeIncrement(rs.getInt(index++));
                containerRepairType.setRepairTypeGroup(new RepairTypeGroup(
                        rs.getLong(index++)));
                containerRepairType.getRepairTypeGroup().setCode(rs
                        .getString(index++));
                containerRepairType.getRepairTypeGroup().setDescription(rs.getString(index));
                repairTypes.add(containerRepairType);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return repairTypes;
    }
}
