/*
 * Maps PostalCode objects to rows of POSTALCODE for the PersistenceDelegate base class, using the
 * CREATE, STORE, LOAD and REMOVE texts set in the constructor. values gives the non-ID columns in
 * FIELDS order for create and store, and read rebuilds an object from a row in that order for
 * loadInfo and select. getCollection and getPostalCodeForCountry both query through select, which
 * binds either criteria or plain values.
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
import obvatia.bl.customer.PostalCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the postal codes (table POSTALCODE). */
@Repository
public class PDPostalCode extends PersistenceDelegate<PostalCode> {

    /**
     * This order fixes the parameter positions in values and create and the column positions in
     * read; all of them and STORE must change together.
     */
    private static final String FIELDS = "POSTALCODE_ID, COUNTRY_ID, CODE, CITY, MUNICIPALITY, SYSTEMUSER_ID, TIMESTAMP";

    public PDPostalCode() {
        TABLENAME = "POSTALCODE";
        // getParams(7) matches the seven FIELDS columns: the ID plus the six columns from values.
        CREATE = "insert into POSTALCODE (" + FIELDS + ") values (" + getParams(7) + ")";
        STORE = "update POSTALCODE set COUNTRY_ID = ?, CODE = ?, CITY = ?, MUNICIPALITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where POSTALCODE_ID = ?";
        LOAD = "select " + FIELDS + " from POSTALCODE where POSTALCODE_ID = ?";
        REMOVE = "delete from POSTALCODE where POSTALCODE_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(PostalCode obj, long sysUserID) {
        // The country is written as its ID through DbUtils.idOf, and each write stamps the system
        // user and the current local time.
        return new Object[] {DbUtils.idOf(obj.getCountry()),
                obj.getCode(),
                obj.getCity(),
                obj.getMunicipality(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, PostalCode obj, long sysUserID) throws Exception {
        // The new ID is fetched before the insert and set on the object only after executeUpdate
        // returns, so a failed insert leaves the object's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "POSTALCODE");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Parameter 1 holds the ID, so the six values go to parameters 2 to 7.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, PostalCode obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // STORE ends with the ID, so it goes to parameter 7 (values.length + 1).
        stmt.setLong(values.length + 1, obj.getID());
        // No updated row means the ID does not exist; this is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PostalCode obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing ID is raised as an SQLException before the object is touched.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, PostalCode obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long countryID = rs.getLong(2);
        // A COUNTRY_ID of 0, also what getLong returns for SQL NULL, becomes a null country; any
        // other value becomes a Country holding only that ID.
        obj.setCountry(countryID == 0 ? null : new Country(countryID));
        obj.setCode(rs.getString(3));
        obj.setCity(rs.getString(4));
        obj.setMunicipality(rs.getString(5));
        obj.setSystemUserID(rs.getLong(6));
        obj.setTimestamp(rs.getTimestamp(7));
    }

    @Override
    public List<PostalCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // A null criteria or an empty where clause adds no clause, so all postal codes are
        // returned.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of POSTALCODE for the clause (where, order by), bound to the criteria or to the values. */
    private List<PostalCode> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<PostalCode> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from POSTALCODE" + clause);
            if (sc != null) {
                // With criteria, any plain values are ignored; without them, the values fill the
                // placeholders in order.
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PostalCode obj = new PostalCode();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures are passed to ExceptionHandlerServer.handle; the result set and the
            // statement are always closed.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The postal code of the country, null when it is not known. */
    public PostalCode getPostalCodeForCountry(String postalCode, long countryID) throws ServerArchipelException {
        // CODE is compared exactly as given. If several rows match, which one comes first is not
        // fixed, because the query has no order by.
        List<PostalCode> list = select(" where CODE = ? and COUNTRY_ID = ?", null, postalCode, countryID);
        return list.isEmpty() ? null : list.get(0);
    }
}
