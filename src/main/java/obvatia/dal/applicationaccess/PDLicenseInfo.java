/*
 * Reads and writes LICENSEINFO rows, each holding a license file name, a creation time, a remark,
 * the user and time of the last write, and the license content as a CLOB copied into a String. The
 * constructor hands SQL text to inherited fields, including a FOR UPDATE lock query. loadInfo,
 * create and store only bind and execute statements prepared from that text. The other methods
 * open their own statements on the Transaction connection and join LICENSEINFOEVENT, whose rows
 * carry an activation time, a sequence number and an application server. They use it to find the
 * currently active license, a newer one from another server, the most recently written one, and
 * licenses that no event refers to.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDLicenseInfo extends PersistenceDelegate<LicenseInfo> {

    public PDLicenseInfo() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        // The lock query selects the user and time of the last write for one id with FOR UPDATE,
        // so the row stays locked until the transaction ends.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public List<LicenseInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<LicenseInfo> al = null;
        try {
            // Loaded before the main query so each row can be flagged as the current license. If
            // no license is active this is null, and under the equals contract no row is flagged.
            LicenseInfo latestLicenseInfo = getLatestLicense();
            String sqlStatement = getSQLSelectAll();
            // The base select ends in where 0=0, so criteria are appended with AND.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // Column 1 is read for the constructor, and index is then moved past it so that
                // columns 2 to 7 are read in select-list order.
                long id = rs.getLong(1);
                int index = 1;
                index++;
                LicenseInfo licenseinfo = new LicenseInfo(id);
                licenseinfo.setLicenseFilename(rs.getString(index++));
                licenseinfo.setCreationTimestamp(rs.getTimestamp(index++));
                licenseinfo.setRemark(rs.getString(index++));
                licenseinfo.setSystemUserID(rs.getLong(index++));
                licenseinfo.setTimestamp(rs.getTimestamp(index++));
                licenseinfo.setLatestLicense(licenseinfo.equals(latestLicenseInfo));

                // COMPRESSEDLICENSE is the last column, and its content is copied into a String
                // with substring positions starting at 1. A null column leaves the license text
                // unset.
                Clob clob = rs.getClob(index);
                if (clob != null) {
                    licenseinfo.setCompressedLicense(clob.getSubString(1, (int) clob.length()));
                }

                al.add(licenseinfo);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, LicenseInfo licenseinfo) throws SQLException {
        int index = 1;
        ResultSet rs = null;
        try {
            // The id is already on the object, so only the key is bound and reading starts at
            // column 2, skipping LICENSEINFO_ID.
            stmt.setLong(1, licenseinfo.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 2;
                licenseinfo.setLicenseFilename(rs.getString(index++));
                licenseinfo.setCreationTimestamp(rs.getTimestamp(index++));
                licenseinfo.setRemark(rs.getString(index++));
                licenseinfo.setSystemUserID(rs.getLong(index++));
                licenseinfo.setTimestamp(rs.getTimestamp(index++));

                Clob clob = rs.getClob(index);
                if (clob != null) {
                    licenseinfo.setCompressedLicense(clob.getSubString(1, (int) clob.length()));
                }

            } else {
                // A missing row for the id raises vendor code 1403, the same not-found signal used
                // by store.
                throw new SQLException("", "", 1403);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Bind order follows the placeholders. The insert takes the id at 1 and the six data columns
     * at 2 to 7. The update takes the six data columns at 1 to 6 and the id at 7 in its WHERE
     * clause. Only the create path fetches a new id, writes it onto the object and returns it. The
     * store path returns 0, which store discards.
     */
    private long createOrStore(PreparedStatement stmt, LicenseInfo licenseinfo, long sysUserID, boolean createOperation)
            throws SQLException {
        long id = 0;
        int index = 1;

        if (createOperation) {
            try {
                // The new id comes from getTableNextID for LICENSEINFO, and any failure is
                // rethrown as an SQLException with a localized message and the cause attached.
                id = getTableNextID("LICENSEINFO");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            licenseinfo.setID(id);
            stmt.setLong(1, licenseinfo.getID());
            index++;
        }
        stmt.setString(index++, licenseinfo.getLicenseFilename());
        stmt.setTimestamp(index++, licenseinfo.getCreationTimestamp());
        stmt.setString(index++, licenseinfo.getRemark());
        stmt.setLong(index++, sysUserID);
        // The write time is always the current time and the user is always sysUserID, overriding
        // whatever the object holds.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // A missing license text is written as an SQL NULL of type CLOB instead of being passed to
        // setClob.
        if (licenseinfo.getCompressedLicense() != null) {
            stmt.setClob(index++, new StringReader(licenseinfo.getCompressedLicense()));
        } else {
            stmt.setNull(index++, Types.CLOB);
        }

        if (!createOperation) {
            // index is 7 here: on update, file name, creation time, remark, user, write time and
            // content were bound at 1 to 6.
            stmt.setLong(index, licenseinfo.getID());
        }

        int rows = stmt.executeUpdate();

        // Zero rows on update means no row has this id, which is reported with vendor code 1403.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, LicenseInfo licenseinfo, long sysUserID) throws SQLException {
        return createOrStore(stmt, licenseinfo, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, LicenseInfo licenseinfo, long sysUserID) throws SQLException {
        createOrStore(stmt, licenseinfo, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        return " select LICENSEINFO_ID, LICENSEFILENAME, CREATIONTIMESTAMP, REMARK, SYSTEMUSER_ID, "
                + "TIMESTAMP, COMPRESSEDLICENSE " + " from LICENSEINFO " + " where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select LICENSEINFO_ID, LICENSEFILENAME, CREATIONTIMESTAMP, REMARK, SYSTEMUSER_ID, "
                + "TIMESTAMP, COMPRESSEDLICENSE " + " from LICENSEINFO " + " where LICENSEINFO_ID = ? ";
    }

    private static String getSQLInsert() {
        return " insert into LICENSEINFO "
                + " (LICENSEINFO_ID, LICENSEFILENAME, CREATIONTIMESTAMP, REMARK, SYSTEMUSER_ID, TIMESTAMP, COMPRESSEDLICENSE ) "
                + " values ( " + getParams(7) + " )";
    }

    private static String getSQLUpdate() {
        return " update LICENSEINFO " + " set LICENSEFILENAME = ?, CREATIONTIMESTAMP = ?, REMARK = ?, "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ?, COMPRESSEDLICENSE = ? " + " where LICENSEINFO_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from LICENSEINFO where LICENSEINFO_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from LICENSEINFO where LICENSEINFO_ID = ? for update ";
    }

    /**
     * Returns the license of the latest activation event dated today or earlier, comparing
     * calendar days through TRUNC, or null when none exists. The query returns every matching row,
     * but only the first one, with the latest activation timestamp, is read. Only the id, file
     * name and content are filled in.
     */
    public LicenseInfo getLatestLicense() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LicenseInfo licenseInfo = null;
        try {
            final String sql = "select LI.LICENSEINFO_ID, LI.LICENSEFILENAME, LI.COMPRESSEDLICENSE\n"
                    + "  from LICENSEINFO LI\n" + "  join LICENSEINFOEVENT LIE\n"
                    + "    on LIE.LICENSEINFO_ID = LI.LICENSEINFO_ID\n"
                    + " where TRUNC(LIE.ACTIVATIONTIMESTAMP) <= TRUNC(sysdate)\n"
                    + " order by LIE.ACTIVATIONTIMESTAMP desc";

            stmt = con.prepareStatement(sql);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;

                licenseInfo = new LicenseInfo(rs.getLong(index++));
                licenseInfo.setLicenseFilename(rs.getString(index++));

                Clob clob = rs.getClob(index);
                if (clob != null) {
                    licenseInfo.setCompressedLicense(clob.getSubString(1, (int) clob.length()));
                }
            }
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return licenseInfo;
    }

    public LicenseInfo getLatestLicenseOnOtherApplicationServers(long licenseInfoID, long sequenceNumber,
            long applicationServerID) throws ServerArchipelException {
        LicenseInfo latestInfoOnOtherApplicationServers = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // ROWNUM = 1 sits in the outer query because Oracle assigns ROWNUM before ORDER BY
            // within one query level. The ordering therefore happens inside, and the outer filter
            // keeps the row with the latest activation.
            final String sql = "select *\n" + "  from (select distinct LI.LICENSEINFO_ID,\n"
                    + "                        LI.LICENSEFILENAME,\n"
                    + "                        LI.CREATIONTIMESTAMP,\n" + "                        LI.REMARK,\n"
                    + "                        LI.SYSTEMUSER_ID,\n" + "                        LI.TIMESTAMP,\n"
                    + "                        LI.COMPRESSEDLICENSE,\n"
                    + "                        LIE.LICENSEINFOEVENT_ID\n" + "          from LICENSEINFO LI\n"
                    + "          join LICENSEINFOEVENT LIE\n"
                    + "            on LIE.LICENSEINFO_ID = LI.LICENSEINFO_ID\n"
                    + "          join APPLICATIONSERVER ASRV\n"
                    + "            on LIE.APPLICATIONSERVER_ID = ASRV.APPLICATIONSERVER_ID\n"
                    + "         where LIE.LICENSEINFOEVENT_ID >\n"
                    + "               (select LIE1.LICENSEINFOEVENT_ID\n"
                    + "                  from LICENSEINFOEVENT LIE1\n"
                    + "                 where LIE1.LICENSEINFO_ID = ?\n"
                    + "                   and LIE1.SEQUENCENUMBER = ?\n"
                    + "                   and LIE1.APPLICATIONSERVER_ID = ?)\n"
                    + "           and LIE.APPLICATIONSERVER_ID <> ?\n"
                    + "         order by LIE.ACTIVATIONTIMESTAMP desc)\n" + " where ROWNUM = 1";

            stmt = con.prepareStatement(sql);
            // The subquery finds the event id for this license, sequence number and server. Only
            // events with a greater id that come from other servers qualify, so
            // applicationServerID fills both of its placeholders. For example, if that event has
            // id 40, events 41 from server 2 and 43 from server 3 both qualify, and the one with
            // the later activation timestamp is returned.
            int index = 1;
            stmt.setLong(index++, licenseInfoID);
            stmt.setLong(index++, sequenceNumber);
            stmt.setLong(index++, applicationServerID);
            stmt.setLong(index++, applicationServerID);
            rs = stmt.executeQuery();

            // No qualifying event, including the case where the subquery finds no row and the
            // comparison matches nothing, returns null.
            if (!rs.next()) {
                return latestInfoOnOtherApplicationServers;
            }

            index = 1;
            latestInfoOnOtherApplicationServers = new LicenseInfo();
            latestInfoOnOtherApplicationServers.setID(rs.getLong(index++));
            latestInfoOnOtherApplicationServers.setLicenseFilename(rs.getString(index++));
            latestInfoOnOtherApplicationServers.setCreationTimestamp(rs.getTimestamp(index++));
            latestInfoOnOtherApplicationServers.setRemark(rs.getString(index++));
            latestInfoOnOtherApplicationServers.setSystemUserID(rs.getLong(index++));
            latestInfoOnOtherApplicationServers.setTimestamp(rs.getTimestamp(index++));

            Clob clob = rs.getClob(index);
            if (clob != null) {
                latestInfoOnOtherApplicationServers.setCompressedLicense(clob.getSubString(1, (int) clob.length()));
            }

        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return latestInfoOnOtherApplicationServers;
    }

    public LicenseInfo getLatestAddedLicense() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LicenseInfo latestAddedLicense = null;
        try {
            final String sqlStatement = "select LICENSEINFO_ID, COMPRESSEDLICENSE, LICENSEFILENAME\n"
                    + "  from (select LI.LICENSEINFO_ID, LI.COMPRESSEDLICENSE, LI.LICENSEFILENAME\n"
                    + "          from LICENSEINFO LI\n" + "         order by timestamp desc)\n"
                    + " where ROWNUM = 1\n";
            // Orders by TIMESTAMP, which createOrStore sets to the current time on every insert
            // and update. The result is therefore the most recently written row, whether it was
            // inserted or updated. Only the id, content and file name are filled in.
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                latestAddedLicense = new LicenseInfo(rs.getLong(index++));
                // The select lists id, content and file name, so the CLOB is read at column 2 and
                // the file name at column 3.
                Clob clob = rs.getClob(index++);
                if (clob != null) {
                    latestAddedLicense.setCompressedLicense(clob.getSubString(1, (int) clob.length()));
                }
                latestAddedLicense.setLicenseFilename(rs.getString(index));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return latestAddedLicense;
    }

    public void deleteAllFromLicenseInfoWithoutLicenseInfoEventLink() throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Removes every license that no LICENSEINFOEVENT row refers to, and the number of
            // deleted rows is not returned.
            final String sqlStatement = "delete from LICENSEINFO LI\n"
                    + " where LI.LICENSEINFO_ID not in\n"
                    + "       (select LIE.LICENSEINFO_ID from LICENSEINFOEVENT LIE)\n";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e, " ");
        } finally {
            DbUtils.close(stmt);
        }
    }
}
