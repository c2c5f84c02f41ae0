/*
 * Persists CurrencyExchangeRate records and reads the rates themselves with separate queries. The
 * mapped columns are only the id, the audit user and the timestamp, so create, store and readRow
 * never touch FROMCURRENCY_ID, TOCURRENCY_ID, EXCHANGERATE or STARTDATE; the two rate queries at
 * the end read those directly through DbUtils.queryRows. Parameter positions follow the column
 * lists set in the constructor, and all SQL runs on Transaction.getConnection().
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.CurrencyExchangeRate;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CurrencyExchangeRate (table CURRENCYEXCHANGERATE). */
@Repository
public class PDCurrencyExchangeRate extends PersistenceDelegate<CurrencyExchangeRate> {

    public PDCurrencyExchangeRate() {
        this.TABLENAME = "CURRENCYEXCHANGERATE";
        // Three columns, the id, the user and the timestamp, so getParams(3) must match.
        this.CREATE = "insert into CURRENCYEXCHANGERATE (CURRENCYEXCHANGERATE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select CURRENCYEXCHANGERATE_ID, SYSTEMUSER_ID, TIMESTAMP from CURRENCYEXCHANGERATE where CURRENCYEXCHANGERATE_ID = ?";
        this.STORE = "update CURRENCYEXCHANGERATE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CURRENCYEXCHANGERATE_ID = ?";
        this.REMOVE = "delete from CURRENCYEXCHANGERATE where CURRENCYEXCHANGERATE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CurrencyExchangeRate obj, long sysUserID) throws Exception {
        // The id is bound first and set on the object after the insert runs; none of the rate's
        // own values are written here.
        long id = getTableNextID(Transaction.getConnection(), "CURRENCYEXCHANGERATE");
        int index = 1;
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        // The timestamp is the third and last parameter, so index is not advanced.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CurrencyExchangeRate obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // After the two set columns the id is the third parameter, the where clause of STORE.
        stmt.setLong(index, obj.getID());
        // No row updated means the id is not in the table, and an SQLException reports it.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CurrencyExchangeRate obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An unknown id raises an SQLException and leaves the object unchanged.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // The statement belongs to the caller, so only the result set is closed.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CurrencyExchangeRate obj) throws SQLException {
            obj.setID(rs.getLong(1));
            
            // Position 2 is SYSTEMUSER_ID because the LOAD select lists only three columns.
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CurrencyExchangeRate> selectList(String where, Object... values) throws ServerArchipelException {
        List<CurrencyExchangeRate> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after the table name; an empty string returns every row.
            stmt = Transaction.getConnection().prepareStatement("select CURRENCYEXCHANGERATE_ID, SYSTEMUSER_ID, TIMESTAMP from CURRENCYEXCHANGERATE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CurrencyExchangeRate obj = new CurrencyExchangeRate();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If handle does not throw, the list holds the rows read before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CurrencyExchangeRate> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria or a null clause selects every row through selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CurrencyExchangeRate> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CURRENCYEXCHANGERATE_ID, SYSTEMUSER_ID, TIMESTAMP from CURRENCYEXCHANGERATE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CurrencyExchangeRate obj = new CurrencyExchangeRate();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The latest rate from the currency to the other that started on or before the date, with its date; empty when there is none. */
    public ArrayList getExchangeRateForCurrenciesAndDate(long fromCurrencyID, long toCurrencyID, java.util.Date date) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // Ordering by STARTDATE descending makes the first row the latest rate that had started by
        // the date: with rates starting at t1 and t2, t1 before t2, a date between them picks the
        // t1 rate, and a date before t1 finds no row and an empty list.
        List<Object[]> rows = DbUtils.queryRows("select EXCHANGERATE, STARTDATE from CURRENCYEXCHANGERATE where FROMCURRENCY_ID = ? and TOCURRENCY_ID = ?"
                + " and STARTDATE <= ? order by STARTDATE desc", fromCurrencyID, toCurrencyID, new java.sql.Date(date.getTime()));
        if (!rows.isEmpty()) {
            // The list holds two elements in fixed order, index 0 the rate and index 1 its start
            // date; callers read them by position.
            result.add(DbUtils.asDouble(rows.get(0)[0]));
            result.add(DbUtils.asDate(rows.get(0)[1]));
        }
        return result;
    }

    /** The rate stored for the exchange rate record, 0 when it has none. */
    public double getExchangeRateForCurrency(CurrencyExchangeRate rate) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select EXCHANGERATE from CURRENCYEXCHANGERATE where CURRENCYEXCHANGERATE_ID = ?", rate.getID());
        // Zero is returned when the record has no row, so a missing record and a zero rate look
        // alike to the caller.
        return rows.isEmpty() ? 0 : DbUtils.asDouble(rows.get(0)[0]);
    }
}
