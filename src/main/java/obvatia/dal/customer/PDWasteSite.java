/*
 * Persists WasteSite rows through JDBC. The constructor fills the inherited CREATE, LOAD, STORE
 * and REMOVE SQL templates, and create, loadInfo and store bind values into statements already
 * prepared from them, so each method's parameter order must match its template. getCollection
 * builds and runs its own filtered query on the connection taken from Transaction. Inserts and
 * updates record the given system user and a fresh timestamp.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.WasteSite;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
public class PDWasteSite extends PersistenceDelegate<WasteSite> {

    // default constructor
    public PDWasteSite() {
        // getParams(5) supplies one placeholder per listed column, and create binds them in this
        // same column order.
        this.CREATE = "insert into WasteSite " +
                "(WasteSite_id, code, description, systemuser_id, " +
                "timestamp) " +
                "values (" + getParams(5) + ")";

        this.LOAD = "select WasteSite_id, code, description, " +
                "systemuser_id, timestamp " +
                "from WasteSite where WasteSite_id = ? ";

        this.STORE = "update WasteSite set code = ?, description = ?, " +
                "systemuser_id = ?, timestamp = ? " +
                "  where WasteSite_id = ?";

        this.REMOVE = "delete from WasteSite where WasteSite_id = ?";
    }

    /**
     * Binds the four SET values and then the ID for the WHERE clause, in STORE's order. The
     * timestamp is the current local time at the call, not the entity's own value. When no row has
     * this ID the update affects zero rows, and an SQLException with vendor code 1403 is thrown.
     */
    public void store(PreparedStatement stmt, WasteSite site, long sysUserID) throws Exception {
        int index = 1;
        WasteSite wastesite = site;
        SQLException sqle = new SQLException("", "", 1403);

        stmt.setString(index++, wastesite.getCode());
        stmt.setString(index++, wastesite.getDescription());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index++, site.getID());

        int rows = stmt.executeUpdate();

        if (rows == 0) {
            throw sqle;
        }
    }

    public List<WasteSite> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WasteSite> al = null;

        try {
            // The constant 0=0 condition lets a filter be appended with a leading and, whether or
            // not any other condition exists.
            String sqlStatement = " select WASTESITE_ID, CODE, DESCRIPTION, " +
                    "SYSTEMUSER_ID, TIMESTAMP " +
                    " from WASTESITE where 0=0 ";

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setFetchSize(100);

            // Variables are bound only when a filter was appended, since without one the query has
            // no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());

            int idx = 1;
            while (rs.next()) {
                idx = 1;
                // idx is reset for each row so columns are read 1 to 5 in SELECT order: the ID
                // goes through the constructor and the rest through setters.
                WasteSite wastesite = new WasteSite(rs.getLong(idx++));
                wastesite.setCode(rs.getString(idx++));
                wastesite.setDescription(rs.getString(idx++));
                wastesite.setSystemUserID(rs.getLong(idx++));
                wastesite.setTimestamp(rs.getTimestamp(idx));

                al.add(wastesite);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed here, and the connection stays with the
            // Transaction.
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    public void loadInfo(PreparedStatement stmt, WasteSite site) throws Exception {
        ResultSet rs = null;
        try {
            WasteSite wastesite = site;
            SQLException sqle = new SQLException("", "", 1403);
            stmt.setLong(1, wastesite.getID());
            rs = stmt.executeQuery();
            // An empty result means no row with this ID, signalled by the same 1403 SQLException
            // that store uses.
            if (!rs.next()) {
                throw sqle;
            }

            wastesite.setCode(rs.getString(2));
            wastesite.setDescription(rs.getString(3));
            wastesite.setSystemUserID(rs.getLong(4));
            wastesite.setTimestamp(rs.getTimestamp(5));
        } finally {
            DbUtils.close(rs);
        }
    }

    public long create(PreparedStatement stmt, WasteSite site, long sysUserID) throws Exception {
        WasteSite wastesite = site;
        long id = 0;
        // The new ID comes from getTableNextID for the WASTESITE table and is written back onto
        // the entity before the insert runs.
        id = getTableNextID(Transaction.getConnection(), "WASTESITE");

        // -- set id
        stmt.setLong(1, id);
        site.setID(id);

        stmt.setString(2, wastesite.getCode());
        stmt.setString(3, wastesite.getDescription());
        stmt.setLong(4, sysUserID);
        stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));

        stmt.execute();

        return id;
    }
}
