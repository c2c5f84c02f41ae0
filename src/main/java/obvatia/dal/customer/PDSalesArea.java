/*
 * Maps SALESAREA rows, each a code and description plus the user and time of the last write, to
 * and from SalesArea objects. FIELDS fixes the column order shared by CREATE, LOAD and the query
 * in select. values supplies the non-ID columns in that order for both create and store, so the
 * two write paths bind the same way. getCollection strips screen flags from the criteria before
 * turning them into SQL.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.SalesArea;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of SalesArea (table SALESAREA). */
@Repository
public class PDSalesArea extends PersistenceDelegate<SalesArea> {

    /**
     * The ID must stay first: create binds it at position 1 and read takes it from column 1.
     */
    private static final String FIELDS = "SALESAREA_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";

    public PDSalesArea() {
        TABLENAME = "SALESAREA";
        CREATE = "insert into SALESAREA (" + FIELDS + ") values (" + getParams(5) + ")";
        STORE = "update SALESAREA set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SALESAREA_ID = ?";
        LOAD = "select " + FIELDS + " from SALESAREA where SALESAREA_ID = ?";
        REMOVE = "delete from SALESAREA where SALESAREA_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(SalesArea obj, long sysUserID) {
        // The order matches FIELDS after the ID and the first four placeholders of STORE; the
        // timestamp is taken fresh on each call.
        return new Object[] {obj.getCode(),
                obj.getDescription(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, SalesArea obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "SALESAREA");
        stmt.setLong(1, id);
        // The values take placeholders 2 to 5 because the ID holds 1.
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, SalesArea obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // The ID lands on placeholder 5, right after the four values, matching the where clause of
        // STORE.
        stmt.setLong(values.length + 1, obj.getID());
        // An update that touches no row raises an SQLException instead of being ignored.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SalesArea obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, SalesArea obj) throws SQLException {
        obj.setID(rs.getLong(1));
        obj.setCode(rs.getString(2));
        obj.setDescription(rs.getString(3));
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    @Override
    public List<SalesArea> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        if (sc != null) {
            // load flags of the customer screen's combos, not columns
            sc.getAndRemoveCondition("loadOnlyCurrentDescription");
            sc.getAndRemoveCondition("doNotLoadEmployeeInfo");
        }
        String where = sc == null ? null : getSQLWhere(sc);
        // A null or empty where clause yields no where keyword, so all sales areas are returned.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of SALESAREA for the clause (where, order by), bound to the criteria or to the values. */
    private List<SalesArea> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<SalesArea> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from SALESAREA" + clause);
            // The criteria take precedence: when sc is non-null, the extra values are not bound at
            // all.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                SalesArea obj = new SalesArea();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; if it returns, the list read so far is
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
