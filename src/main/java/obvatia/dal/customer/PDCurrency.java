/*
 * Maps the CURRENCY table to Currency objects. The statements set in the constructor are bound by
 * create, store and loadInfo. Every read goes through readRow, so the select column order is
 * relied on in one place. selectList runs the shared select with a raw where clause and positional
 * values, and getCollection falls back to it when there is no criteria clause. The two plant
 * lookups resolve a plant, directly or through a business unit, to its country's default currency.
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
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Currency (table CURRENCY). */
@Repository
public class PDCurrency extends PersistenceDelegate<Currency> {

    public PDCurrency() {
        this.TABLENAME = "CURRENCY";
        // The columns are listed in the order create binds them: ID, code, decimals, user and
        // timestamp.
        this.CREATE = "insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select CURRENCY_ID, CODE, DECIMALS, SYSTEMUSER_ID, TIMESTAMP from CURRENCY where CURRENCY_ID = ?";
        this.STORE = "update CURRENCY set CODE = ?, DECIMALS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CURRENCY_ID = ?";
        this.REMOVE = "delete from CURRENCY where CURRENCY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Currency obj, long sysUserID) throws Exception {
        // The key is fetched before binding so it can be both inserted and written back to the
        // object.
        long id = getTableNextID(Transaction.getConnection(), "CURRENCY");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        stmt.setInt(index++, obj.getDecimals());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the current local time and not a value from the object; store does the
        // same.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Currency obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        stmt.setInt(index++, obj.getDecimals());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The ID is bound last because it fills the where placeholder after the four set columns.
        stmt.setLong(index, obj.getID());
        // No updated row means the ID does not exist, and that is turned into an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Currency obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement came in as an argument and is not
            // closed here.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Currency obj) throws SQLException {
            // Indexes 1 to 5 follow the select list used by LOAD, selectList and getCollection, so
            // changing one of those selects means changing this too. A NULL DECIMALS or
            // SYSTEMUSER_ID reads as 0 under JDBC rules.
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            obj.setDecimals(rs.getInt(3));
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Currency> selectList(String where, Object... values) throws ServerArchipelException {
        List<Currency> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended as it is, so it must begin with the where keyword, or be
            // empty for all rows, and hold one placeholder per value.
            stmt = Transaction.getConnection().prepareStatement("select CURRENCY_ID, CODE, DECIMALS, SYSTEMUSER_ID, TIMESTAMP from CURRENCY " + where);
            for (int i = 0; i < values.length; i++) {
                // Values are bound by position from index 1 with setObject, so their count and
                // order must match the placeholders.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Currency obj = new Currency();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // When the handler returns, the method returns whatever rows were read before the
            // failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<Currency> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // A null criteria object, or a null clause from getSQLWhere, reads every currency.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Currency> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CURRENCY_ID, CODE, DECIMALS, SYSTEMUSER_ID, TIMESTAMP from CURRENCY where " + sqlWhere);
            // doBindVariables must fill exactly the placeholders of the clause that getSQLWhere
            // built from the same criteria.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Currency obj = new Currency();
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

    /** The currency of the plant's country. */
    public Currency getPlantCurrency(long plantID) throws ServerArchipelException {
        // The subquery goes from the plant to its country's default currency; plant 12 in a
        // country whose DEFAULTCURRENCY_ID is 3 gives currency 3. An unknown plant, or a country
        // without a default, matches no row and gives null.
        List<Currency> list = selectList("where CURRENCY_ID = (select co.DEFAULTCURRENCY_ID from PLANT p, COUNTRY co"
                + " where p.COUNTRY_ID = co.COUNTRY_ID and p.PLANT_ID = ?)", plantID);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The currency of the plant of the business unit. */
    public Currency getPlantCurrencyByBU(long businessUnitID) throws ServerArchipelException {
        // This works like getPlantCurrency, with one more join from the business unit to its
        // plant.
        List<Currency> list = selectList("where CURRENCY_ID = (select co.DEFAULTCURRENCY_ID from BUSINESSUNIT bu, PLANT p, COUNTRY co"
                + " where bu.PLANT_ID = p.PLANT_ID and p.COUNTRY_ID = co.COUNTRY_ID"
                + " and bu.BUSINESSUNIT_ID = ?)", businessUnitID);
        return list.isEmpty() ? null : list.get(0);
    }
}
