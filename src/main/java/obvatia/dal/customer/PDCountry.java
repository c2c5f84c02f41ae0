/*
 * Maps Country objects to and from COUNTRY rows and answers country lookups reached through stock
 * rooms, customers, plants and the tax flag. The constructor fills the inherited SQL strings, and
 * create and store bind their parameters in exactly the column order of CREATE and STORE. readRow
 * reads positions in the order of the LOAD column list, which selectList and getCollection repeat,
 * so one mapping serves single loads and searches alike. Every statement runs on the connection
 * returned by Transaction.getConnection(), and failures in the list queries go to
 * ExceptionHandlerServer.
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
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Country (table COUNTRY). */
@Repository
public class PDCountry extends PersistenceDelegate<Country> {

    public PDCountry() {
        this.TABLENAME = "COUNTRY";
        // The count passed to getParams must equal the five columns listed, and create binds the
        // values in this same order; adding a column means changing the count, the binds and the
        // readRow positions together.
        this.CREATE = "insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select COUNTRY_ID, CODE, DEFAULTCURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP from COUNTRY where COUNTRY_ID = ?";
        // CODE, DEFAULTCURRENCY_ID, SYSTEMUSER_ID and TIMESTAMP come first and COUNTRY_ID last, so
        // store binds the id after the timestamp.
        this.STORE = "update COUNTRY set CODE = ?, DEFAULTCURRENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COUNTRY_ID = ?";
        this.REMOVE = "delete from COUNTRY where COUNTRY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Country obj, long sysUserID) throws Exception {
        // The new id comes from getTableNextID for COUNTRY and is bound first. It is copied into
        // the object only after the insert ran, so a failed insert leaves the object's id as it
        // was.
        long id = getTableNextID(Transaction.getConnection(), "COUNTRY");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        // A missing default currency is written as SQL NULL through setRef instead of an id.
        setRef(stmt, index++, obj.getDefaultCurrency());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the fifth and last parameter, so index is not advanced after it; the
        // value is the JVM's current local time at each call.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Country obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getDefaultCurrency());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // Zero rows updated means no COUNTRY row has this id, and the SQLException turns that into
        // a failure instead of a silent no-op.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Country obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An id with no row raises an SQLException, and the object is left unchanged.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed here, because the statement comes from the caller,
            // which keeps it.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Country obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            // getLong returns 0 for SQL NULL, so wasNull decides; with a null column the setter is
            // not called and any currency already on the object stays.
            long defaultCurrencyID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setDefaultCurrency(new Currency(defaultCurrencyID));
            }
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Country> selectList(String where, Object... values) throws ServerArchipelException {
        List<Country> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after "from COUNTRY ", so callers pass it starting with
            // "where", or an empty string for every row.
            stmt = Transaction.getConnection().prepareStatement("select COUNTRY_ID, CODE, DEFAULTCURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP from COUNTRY " + where);
            for (int i = 0; i < values.length; i++) {
                // Value i goes to placeholder i + 1, as JDBC parameters count from one, so the
                // values must follow the ? marks of the where text in order.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Country obj = new Country();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If ExceptionHandlerServer.handle returns instead of throwing, the rows read before
            // the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<Country> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or a null clause from getSQLWhere, both fall back to all rows through
        // selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Country> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select COUNTRY_ID, CODE, DEFAULTCURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP from COUNTRY where " + sqlWhere);
            // doBindVariables fills the ? marks that getSQLWhere put into the clause, so both must
            // be given the same criteria.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Country obj = new Country();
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

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    private Country first(List<Country> list) {
        // Gives null when the query found no row; with several rows only the first in query order
        // is kept.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The country of the (delivery) address of the stock room. */
    public Country getCountryForStockroom(long stockroomID) throws ServerArchipelException {
        // The stock room's delivery address supplies the country id; a missing stock room, address
        // or country yields an empty list and so null.
        return first(selectList("where COUNTRY_ID = (select a.COUNTRY_ID from STOCKROOM s, ADDRESS a"
                + " where s.DELIVERYADDRESS_ID = a.ADDRESS_ID and s.STOCKROOM_ID = ?)", stockroomID));
    }

    /** The country of the customer's visit address. */
    public Country getCountryOfCustomer(long customerID) throws ServerArchipelException {
        return first(selectList("where COUNTRY_ID = (select a.COUNTRY_ID from CUSTOMER c, ADDRESS a"
                + " where c.VISITADDRESS_ID = a.ADDRESS_ID and c.CUSTOMER_ID = ?)", customerID));
    }

    /** The country whose taxes are defined (the one taxable customers are charged in). */
    public Country getTaxableCountry() throws ServerArchipelException {
        // With several countries flagged, ordering by COUNTRY_ID makes the lowest id the one
        // returned.
        return first(selectList("where DEFINETAX = 'Y' order by COUNTRY_ID"));
    }

    /** The country of the plant of the customer's default business unit, null when there is none. */
    public Country getCountryForCustomerBU(long customerID) throws ServerArchipelException {
        // The path is customer, default business unit, plant, plant country; any missing link
        // gives an empty list and so null.
        List<Country> list = selectList("where COUNTRY_ID = (select p.COUNTRY_ID from CUSTOMER c, BUSINESSUNIT bu, PLANT p where c.DEFAULTBUSINESSUNIT_ID ="
                + " bu.BUSINESSUNIT_ID and bu.PLANT_ID = p.PLANT_ID and c.CUSTOMER_ID = ?)", customerID);
        return list.isEmpty() ? null : list.get(0);
    }
}
