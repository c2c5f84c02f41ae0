/*
 * Every lookup narrows to getObjectByCode. It builds a select of one field over a chain of key
 * conditions, binds the non-null values on the thread's transaction connection and returns the
 * first row's value. The getIDByCode overloads only pack the keys into arrays and turn the result
 * into a long. The instance methods wrap these for callers that need a default or a missing-row
 * value. updateColumns writes a row together with the current system user and time. Statements and
 * result sets are closed in finally on every path.
 */
package obvatia.bl;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Small lookups and updates by column values: the ID of a row by its code, one value of a row,
 * the default row of a table, and updates of a few columns of one row. Table and column names
 * come from the program, the values are bound.
 */
@Service
public class HelperService {

    /** ID (idField) of the row of table t whose keyField holds the value; ExhaustedResultSetException if there is none. */
    public static long getIDByCode(String t, String keyField, String idField, Object valueToFind) throws ServerArchipelException {
        // Mind the argument order: keyField comes before idField here, but after it in the other
        // overloads.
        return getIDByCode(t, idField, 1, new String[] {keyField}, new Object[] {valueToFind});
    }

    public static long getIDByCode(String t, String idField, String keyField1, Object value1, String keyField2, Object value2)
            throws ServerArchipelException {
        return getIDByCode(t, idField, 2, new String[] {keyField1, keyField2}, new Object[] {value1, value2});
    }

    public static long getIDByCode(String t, String idField, String keyField1, Object value1, String keyField2, Object value2,
            String keyField3, Object value3) throws ServerArchipelException {
        return getIDByCode(t, idField, 3, new String[] {keyField1, keyField2, keyField3}, new Object[] {value1, value2, value3});
    }

    public static long getIDByCode(String t, String idField, int numKeyField, String[] keyFields, Object[] values)
            throws ServerArchipelException {
        Object id = getObjectByCode(t, idField, numKeyField, keyFields, values);
        // The driver returns the column as some Number subtype, so it is read through Number
        // rather than cast to Long.
        return ((Number) id).longValue();
    }

    public static <T> T getObjectByCode(String t, String field, int numKeyField, String[] keyFields, Object[] values, Class<T> classType)
            throws ServerArchipelException {
        Object value = getObjectByCode(t, field, numKeyField, keyFields, values);
        // a DATE column reads as a timestamp (Oracle's DATE holds the time)
        if (classType == java.sql.Date.class && value instanceof java.util.Date d && !(value instanceof java.sql.Date)) {
            value = new java.sql.Date(d.getTime());
        }
        // a NUMBER column reads as a decimal
        if (value instanceof Number n && classType == Integer.class) {
            value = n.intValue();
        } else if (value instanceof Number n && classType == Long.class) {
            value = n.longValue();
        }
        return classType.cast(value);
    }

    /** The value of field in the first row of table t whose key fields hold the values; ExhaustedResultSetException if there is none. */
    public static Object getObjectByCode(String t, String field, int numKeyField, String[] keyFields, Object[] values)
            throws ServerArchipelException {
        StringBuilder sql = new StringBuilder("select ").append(field).append(" from ").append(t).append(" where ");
        for (int i = 0; i < numKeyField; i++) {
            // A null value becomes 'is null' with no placeholder, because '= null' never matches
            // in SQL. For example, keys A and B with values 5 and null give 'where A = ? and B is
            // null'.
            sql.append(i == 0 ? "" : " and ").append(keyFields[i]).append(values[i] == null ? " is null" : " = ?");
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql.toString());
            // Placeholders are counted only for non-null values, in the same order as the where
            // clause, so in the example above 5 binds at index 1.
            int idx = 1;
            for (int i = 0; i < numKeyField; i++) {
                if (values[i] != null) {
                    stmt.setObject(idx++, values[i]);
                }
            }
            rs = stmt.executeQuery();
            // Only the first row is read; further matches are ignored.
            if (!rs.next()) {
                throw new ExhaustedResultSetException("No row of " + t + " where " + String.join(", ", keyFields) + " = " + java.util.Arrays.toString(values));
            }
            return rs.getObject(1);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            // DbUtils.close gets both objects whether or not prepare or execute succeeded, so
            // either may still be null here.
            DbUtils.close(rs, stmt);
        }
    }

    /** Same as the static getIDByCode(t, keyField, idField, value). */
    public long getIdByCode(String t, String idField, String keyField, Object value) throws ServerArchipelException {
        // The instance form takes idField before keyField and swaps them into the static form's
        // order.
        return getIDByCode(t, keyField, idField, value);
    }

    /** The value of column (as a number) in the first row where whereColumn = value, ordered by it; -1 if there is none. */
    public long getFirstID(String t, String column, String whereColumn, Object value) throws ServerArchipelException {
        try {
            Object result = getObjectByCode(t, column, 1, new String[] {whereColumn}, new Object[] {value});
            // -1 covers both a missing row and a row whose column is null.
            return result == null ? -1 : ((Number) result).longValue();
        } catch (ExhaustedResultSetException ex) {
            return -1;
        }
    }

    /** The ID of the default row of the table (DEFAULTVALUE = 'Y'). */
    public long getDefaultForTable(String t, Locale locale) throws ServerArchipelException {
        try {
            // For table CUSTOMER this reads CUSTOMER_ID from the first CUSTOMER row whose
            // DEFAULTVALUE is 'Y'.
            return getIDByCode(t, "DEFAULTVALUE", t + "_ID", "Y");
        } catch (ExhaustedResultSetException ex) {
            // A missing default becomes NoDataFoundException carrying the lookup's message; other
            // failures pass through.
            throw new NoDataFoundException("No default in " + t, ex.getMessage());
        }
    }

    /** Sets the columns (name to value) of the row where idColumn = id, with the user and time of the change. */
    public void updateColumns(String t, String idColumn, long id, Map<?, ?> columns) throws ServerArchipelException {
        if (columns == null || columns.isEmpty()) {
            return;
        }
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("update ").append(t).append(" set ");
        for (Map.Entry<?, ?> e : columns.entrySet()) {
            // Keys are written with toString, so they must be column names. The values list
            // follows the same map order, which keeps each value on its own placeholder.
            sql.append(e.getKey()).append(" = ?, ");
            values.add(e.getValue());
        }
        // For example, {NAME: "x", ACTIVE: true} with idColumn ID gives 'update t set NAME = ?,
        // ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ID = ?'.
        sql.append("SYSTEMUSER_ID = ?, TIMESTAMP = ? where ").append(idColumn).append(" = ?");
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql.toString());
            int idx = 1;
            for (Object value : values) {
                // Booleans are stored as 'Y' or 'N'; other values are bound as they are.
                stmt.setObject(idx++, value instanceof Boolean ? ((Boolean) value ? "Y" : "N") : value);
            }
            stmt.setLong(idx++, ServerSessionMgr.getCurrentSysUserID());
            // The change time comes from the server's clock, not the database's.
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx, id);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public <T extends PersistentObject> List<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
        return PersistenceDelegate.getPersistenceDelegateByPO(poClass).getCollection(sc);
    }

    /** The object of the class with the ID, fully loaded. */
    @SuppressWarnings("unchecked")
    public <R> R genericLoad(long id, Class<? extends PersistentObject> poClass) throws ServerArchipelException {
        try {
            // Unlike GenericService.genericLoad, there is no child-list path, and the delegate's
            // one-argument load is used.
            PersistentObject po = poClass.getConstructor(long.class).newInstance(id);
            ((IPersistenceDelegate<PersistentObject>) (IPersistenceDelegate<?>) PersistenceDelegate.getPersistenceDelegateByPO(poClass)).load(po);
            return (R) po;
        } catch (ReflectiveOperationException ex) {
            throw new ServerArchipelException("No object of " + poClass.getSimpleName() + " with an ID can be made", ex);
        }
    }
}
