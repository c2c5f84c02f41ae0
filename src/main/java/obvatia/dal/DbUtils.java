/*
 * Static JDBC helpers around the current Transaction's connection. queryRows and update each
 * prepare, bind, run and close one statement and pass any failure to ExceptionHandlerServer. The
 * remaining methods convert the raw column values that queryRows returns.
 */
package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** JDBC helpers. */
public final class DbUtils {

    private static final Logger logger = LogManager.getLogger();

    private DbUtils() {
    }

    /**
     * Closes result sets and statements, in the given order; nulls are skipped and a failure to
     * close is only logged, so that all of them are closed.
     */
    public static void close(AutoCloseable... resources) {
        // An explicit null array is ignored.
        if (resources == null) {
            return;
        }
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception ex) {
                    logger.warn("Closing {} failed: {}", resource.getClass().getSimpleName(), ex.getMessage());
                }
            }
        }
    }

    /** Binds the values (null as a null, java.util.Date as a timestamp) from index 1 on. */
    public static void bind(PreparedStatement stmt, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            // java.sql.Date and Timestamp are subclasses of java.util.Date and pass unchanged; any
            // other Date becomes a Timestamp, so the time of day is kept and setObject gets a JDBC
            // type.
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            // JDBC parameter indexes start at 1.
            stmt.setObject(i + 1, p);
        }
    }

    /** Runs the query in the current transaction; each row as its column values. */
    public static List<Object[]> queryRows(String sql, Object... params) throws ServerArchipelException {
        List<Object[]> rows = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The transaction's connection is not closed here; only the statement and the result
            // set are.
            stmt = Transaction.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            // The column count from the metadata sizes each row array, and getObject keeps the
            // driver's type for each value.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the rows read up to the failure are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set is closed before its statement.
            close(rs, stmt);
        }
        return rows;
    }

    /** The first column of each row as a long (null as 0). */
    public static List<Long> queryLongs(String sql, Object... params) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        for (Object[] row : queryRows(sql, params)) {
            // The value is cast to Number, so a non-numeric first column throws
            // ClassCastException; e.g. rows 5, null, 7 give [5, 0, 7].
            result.add(row[0] == null ? 0L : ((Number) row[0]).longValue());
        }
        return result;
    }

    /** The first column of the first row as a long, or dflt when there is no row or it is null. */
    public static long queryLong(long dflt, String sql, Object... params) throws ServerArchipelException {
        List<Object[]> rows = queryRows(sql, params);
        // Only the first row is used; e.g. no rows with dflt -1 gives -1.
        return rows.isEmpty() || rows.get(0)[0] == null ? dflt : ((Number) rows.get(0)[0]).longValue();
    }

    /** Runs the insert, update or delete in the current transaction; the rows changed. */
    public static int update(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            bind(stmt, params);
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Reached only if the handler returns without throwing, and then reports 0 rows.
            return 0;
        } finally {
            close(stmt);
        }
    }

    /** The ID of the object for a foreign-key column: null when there is none. */
    public static Long idOf(obvatia.bl.PersistentObject po) {
        // An ID of 0 or less counts as no object, and bind then writes the resulting null as SQL
        // NULL.
        return po == null || po.getID() <= 0 ? null : po.getID();
    }

    /** A column value read by queryRows as a long (null as 0). */
    public static long asLong(Object value) {
        return value == null ? 0L : ((Number) value).longValue();
    }

    /** A DATE column's value read by queryRows (it comes as a Timestamp) as a java.sql.Date (null as null). */
    public static java.sql.Date asDate(Object value) {
        // All the milliseconds, time of day included, are kept; only the type changes.
        return value == null ? null : new java.sql.Date(((java.util.Date) value).getTime());
    }

    /** A column value read by queryRows as a double (null as 0). */
    public static double asDouble(Object value) {
        return value == null ? 0d : ((Number) value).doubleValue();
    }

    /** The numeric value of the criteria's condition on the field (a property name), or dflt when there is none. */
    public static long conditionLong(obvatia.util.SelectionCriteria sc, String field, long dflt) {
        obvatia.util.SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField(field);
        // A condition whose value is not a Number, such as a String, also gives dflt; e.g. an
        // Integer 3 gives 3.
        return co == null || !(co.getValue() instanceof Number) ? dflt : ((Number) co.getValue()).longValue();
    }
}
