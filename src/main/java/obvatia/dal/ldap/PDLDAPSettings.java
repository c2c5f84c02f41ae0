/*
 * Stores the LDAP connection settings as a single row of LDAPSETTINGS whose ID is always 1,
 * through the SQL strings that the PersistenceDelegate base class runs. create and store bind
 * values by position, so their order must match the column lists in the constructor. The bind
 * password is encrypted with ABSCripto before it is written and decrypted whenever a row is read.
 * Both getCollection and loadInfo fill LDAPSettings objects from the result set in the same column
 * order.
 */
package obvatia.dal.ldap;

import obvatia.bl.ldap.LDAPSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.SelectionCriteria;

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
public class PDLDAPSettings extends PersistenceDelegate<LDAPSettings> {

    public PDLDAPSettings() {
        // The placeholders in CREATE and STORE are filled by position in create and store. STORE
        // puts the ID in its where clause, which is why store binds the ID last, as parameter 13.
        CREATE = "insert into LDAPSETTINGS (LDAPSettings_ID, HostName, PortNumber, Domain, FQDomainName, GroupSearchName, LoginType, LDAPType, rdnAttribute, bindUsername, bindPassword, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        LOAD = "select LDAPSettings_ID, HostName, PortNumber, Domain, FQDomainName, GroupSearchName, LoginType, LDAPType, rdnAttribute, bindUsername, bindPassword, systemuser_id, timestamp from LDAPSETTINGS where LDAPSettings_ID = ? ";
        STORE = "update LDAPSETTINGS set HostName = ?, PortNumber = ?, Domain = ?, FQDomainName = ?, GroupSearchName = ?, LoginType = ?, LDAPType = ?, rdnAttribute = ?, bindUsername = ?, bindPassword = ?, systemuser_id = ?, timestamp = ? where LDAPSettings_ID = ?";
        REMOVE = "delete from LDAPSETTINGS where LDAPSettings_ID = ?";
    }

    @Override
    public List<LDAPSettings> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        // The connection comes from the current Transaction and is not closed here; only the
        // result set and statement are closed in finally.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<LDAPSettings> al = new ArrayList<LDAPSettings>();
        // The select has no where clause and the SelectionCriteria argument is not used, so every
        // LDAPSETTINGS row is returned.
        String sqlStatement = "select LDAPSettings_ID, HostName, PortNumber, Domain, FQDomainName, GroupSearchName, LoginType, LDAPType, rdnAttribute, bindUsername, bindPassword, systemuser_id, timestamp from LDAPSETTINGS";

        try {
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // The column index restarts at 1 for each row because this query selects
                // LDAPSettings_ID first, unlike loadInfo.
                int columnIndex = 1;
                LDAPSettings ldapSettings = new LDAPSettings();
                ldapSettings.setID(rs.getLong(columnIndex++));
                ldapSettings.setHostname(rs.getString(columnIndex++));
                ldapSettings.setPortnumber(rs.getInt(columnIndex++));
                ldapSettings.setDomain(rs.getString(columnIndex++));
                ldapSettings.setFqDomainName(rs.getString(columnIndex++));
                ldapSettings.setGroupSearchName(rs.getString(columnIndex++));
                ldapSettings.setLoginType(rs.getInt(columnIndex++));
                ldapSettings.setLDAPType(rs.getInt(columnIndex++));
                ldapSettings.setRdnAttribute(rs.getString(columnIndex++));
                ldapSettings.setBindUsername(rs.getString(columnIndex++));
                // The stored value is the encrypted form written by create or store, so it is
                // decrypted before it reaches the object.
                ldapSettings.setBindPassword(ABSCripto.decryptPassword(rs.getString(columnIndex++)));
                ldapSettings.setSystemUserID(rs.getLong(columnIndex++));
                ldapSettings.setTimestamp(rs.getTimestamp(columnIndex++));
                al.add(ldapSettings);
            }
        } catch (Exception e) {
            // Any exception, including a failed decryption, goes to ExceptionHandlerServer; the
            // finally block still closes the result set and statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public long create(PreparedStatement stmt, LDAPSettings ldapSettings, long sysUserID) throws Exception {
        int columnIndex = 1;

        // the settings are kept in a single row with ID 1
        long id = 1L;
        // The key is bound as the constant id rather than ldapSettings.getID(), so every insert
        // targets row 1.
        stmt.setLong(columnIndex++, id);
        stmt.setString(columnIndex++, ldapSettings.getHostname());
        stmt.setInt(columnIndex++, ldapSettings.getPortnumber());
        stmt.setString(columnIndex++, ldapSettings.getDomain());
        stmt.setString(columnIndex++, ldapSettings.getFqDomainName());
        stmt.setString(columnIndex++, ldapSettings.getGroupSearchName());
        stmt.setInt(columnIndex++, ldapSettings.getLoginType());
        stmt.setInt(columnIndex++, ldapSettings.getLDAPType());
        stmt.setString(columnIndex++, ldapSettings.getRdnAttribute());
        stmt.setString(columnIndex++, ldapSettings.getBindUsername());
        stmt.setString(columnIndex++, ABSCripto.encryptPassword(ldapSettings.getBindPassword()));
        // The systemuser_id column is filled from the settings object; the sysUserID parameter is
        // not read here.
        stmt.setLong(columnIndex++, ldapSettings.getSystemUserID());
        // columnIndex is 13 at this point, the last placeholder, so it is not incremented.
        stmt.setTimestamp(columnIndex, Timestamp.valueOf(LocalDateTime.now()));

        stmt.execute();

        // The returned ID is always 1, whatever the object's own ID field held.
        return id;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, LDAPSettings ldapSettings) throws Exception {
        // The caller's statement is the LOAD query, and its single placeholder is the settings ID.
        stmt.setLong(1, ldapSettings.getID());
        ResultSet rs = null;
        // Reading starts at column 2 because column 1 is the ID that was just bound and is already
        // on the object.
        int columnIndex = 2;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An empty result raises an SQLException with vendor code 1403, the same code that
                // store uses when no row is updated.
                throw new SQLException("", "", 1403);
            }
            ldapSettings.setHostname(rs.getString(columnIndex++));
            ldapSettings.setPortnumber(rs.getInt(columnIndex++));
            ldapSettings.setDomain(rs.getString(columnIndex++));
            ldapSettings.setFqDomainName(rs.getString(columnIndex++));
            ldapSettings.setGroupSearchName(rs.getString(columnIndex++));
            ldapSettings.setLoginType(rs.getInt(columnIndex++));
            ldapSettings.setLDAPType(rs.getInt(columnIndex++));
            ldapSettings.setRdnAttribute(rs.getString(columnIndex++));
            ldapSettings.setBindUsername(rs.getString(columnIndex++));
            ldapSettings.setBindPassword(ABSCripto.decryptPassword(rs.getString(columnIndex++)));
            ldapSettings.setSystemUserID(rs.getLong(columnIndex++));
            ldapSettings.setTimestamp(rs.getTimestamp(columnIndex++));
        } finally {
            // Only the result set is closed; the prepared statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    @Override
    public void store(PreparedStatement stmt, LDAPSettings settings, long sysUserID) throws Exception {
        LDAPSettings ldapSettings = settings;
        int columnIndex = 1;
        stmt.setString(columnIndex++, ldapSettings.getHostname());
        stmt.setInt(columnIndex++, ldapSettings.getPortnumber());
        stmt.setString(columnIndex++, ldapSettings.getDomain());
        stmt.setString(columnIndex++, ldapSettings.getFqDomainName());
        stmt.setString(columnIndex++, ldapSettings.getGroupSearchName());
        stmt.setInt(columnIndex++, ldapSettings.getLoginType());
        stmt.setInt(columnIndex++, ldapSettings.getLDAPType());
        stmt.setString(columnIndex++, ldapSettings.getRdnAttribute());
        stmt.setString(columnIndex++, ldapSettings.getBindUsername());
        stmt.setString(columnIndex++, ABSCripto.encryptPassword(ldapSettings.getBindPassword()));
        stmt.setLong(columnIndex++, ldapSettings.getSystemUserID());
        stmt.setTimestamp(columnIndex++, Timestamp.valueOf(LocalDateTime.now()));
        // The where clause is bound to the constant 1, matching create, so the object's own ID has
        // no effect on which row is updated. Example: settings with ID 5 still update row 1.
        stmt.setLong(columnIndex++, 1L);

        int rows = stmt.executeUpdate();
        // A zero update count means row 1 does not exist yet, and it is reported with the same
        // vendor code 1403 as a failed load.
        if (rows == 0) {
            throw new SQLException("", "", 1403);
        }
    }
}
