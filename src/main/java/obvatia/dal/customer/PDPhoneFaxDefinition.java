/*
 * Maps PhoneFaxDefinition objects to rows of PHONEFAXDEFINITION and back for the
 * PersistenceDelegate base class, which receives the SQL texts set in the constructor. create,
 * store and loadInfo fill statements built from CREATE, STORE and LOAD. values supplies the non-ID
 * columns in FIELDS order for both writes, and read turns a row in that same order back into an
 * object. Lookups by criteria or by country all go through select, which binds either the criteria
 * or plain values.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Country;
import obvatia.bl.customer.PhoneFaxDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the phone and fax number formats per country (table PHONEFAXDEFINITION). */
@Repository
public class PDPhoneFaxDefinition extends PersistenceDelegate<PhoneFaxDefinition> {

    /**
     * The column order here fixes the positions used by values, create and read. CREATE and LOAD
     * are built from it, so a new column must be added to all of them and to STORE.
     */
    private static final String FIELDS = "PHONEFAXDEFINITION_ID, COUNTRY_ID, SEQUENCE, PREFIX, LENGTH, DEFAULTDEFINITION, SYSTEMUSER_ID, TIMESTAMP";

    public PDPhoneFaxDefinition() {
        TABLENAME = "PHONEFAXDEFINITION";
        // getParams(8) must match the eight FIELDS columns: the ID plus the seven columns from
        // values.
        CREATE = "insert into PHONEFAXDEFINITION (" + FIELDS + ") values (" + getParams(8) + ")";
        STORE = "update PHONEFAXDEFINITION set COUNTRY_ID = ?, SEQUENCE = ?, PREFIX = ?, LENGTH = ?, DEFAULTDEFINITION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PHONEFAXDEFINITION_ID = ?";
        LOAD = "select " + FIELDS + " from PHONEFAXDEFINITION where PHONEFAXDEFINITION_ID = ?";
        REMOVE = "delete from PHONEFAXDEFINITION where PHONEFAXDEFINITION_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(PhoneFaxDefinition obj, long sysUserID) {
        // Every write stamps the given system user and the current local time; a true default flag
        // is written as Y and false as N.
        return new Object[] {DbUtils.idOf(obj.getCountry()),
                obj.getSequence(),
                obj.getPrefix(),
                obj.getLength(),
                obj.isDefaultDefinition() ? "Y" : "N",
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, PhoneFaxDefinition obj, long sysUserID) throws Exception {
        // The new ID is fetched before the insert and set on the object only after executeUpdate
        // returns, so a failed insert leaves the object's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "PHONEFAXDEFINITION");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Parameter 1 holds the ID, so the seven values go to parameters 2 to 8.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, PhoneFaxDefinition obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // STORE lists the seven values first and the ID last, so the ID goes to parameter 8
        // (values.length + 1).
        stmt.setLong(values.length + 1, obj.getID());
        // Zero updated rows means no row has this ID; this is raised as an SQLException instead of
        // passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PhoneFaxDefinition obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing ID is raised as an SQLException before any setter runs on the object.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, PhoneFaxDefinition obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long countryID = rs.getLong(2);
        // A COUNTRY_ID of 0, which getLong also returns for SQL NULL, becomes a null country; any
        // other value becomes a Country holding only that ID.
        obj.setCountry(countryID == 0 ? null : new Country(countryID));
        obj.setSequence(rs.getInt(3));
        obj.setPrefix(rs.getString(4));
        obj.setLength(rs.getInt(5));
        // Only Y reads as true; N, NULL or any other text gives false.
        obj.setDefaultDefinition("Y".equals(rs.getString(6)));
        obj.setSystemUserID(rs.getLong(7));
        obj.setTimestamp(rs.getTimestamp(8));
    }

    @Override
    public List<PhoneFaxDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // A null criteria or an empty where clause gives no clause at all, so every row is
        // selected.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of PHONEFAXDEFINITION for the clause (where, order by), bound to the criteria or to the values. */
    private List<PhoneFaxDefinition> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<PhoneFaxDefinition> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from PHONEFAXDEFINITION" + clause);
            if (sc != null) {
                // Criteria and plain values exclude each other: when criteria are given, any
                // values are ignored.
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PhoneFaxDefinition obj = new PhoneFaxDefinition();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures are passed to ExceptionHandlerServer.handle; the result set and the
            // statement are closed in every case.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The formats of the country, the default first. */
    public List<PhoneFaxDefinition> getDefaultPhoneFaxDefinition(long countryID) throws ServerArchipelException {
        // DEFAULTDEFINITION desc puts Y rows before N rows, and SEQUENCE ascends within each
        // group. For example, rows (N,1), (Y,3), (N,2) come back as (Y,3), (N,1), (N,2).
        return select(" where COUNTRY_ID = ? order by DEFAULTDEFINITION desc, SEQUENCE", null, countryID);
    }

    /** The country's default format, -1 when it has none. */
    public long getPhoneFaxDefID(long countryID) throws ServerArchipelException {
        // This uses the same ordering as getDefaultPhoneFaxDefinition, so a Y row ranks ahead of
        // all N rows of the country.
        return DbUtils.queryLong(-1, "select PHONEFAXDEFINITION_ID from PHONEFAXDEFINITION where COUNTRY_ID = ? order by DEFAULTDEFINITION desc, SEQUENCE", countryID);
    }
}
