/*
 * Maps Address objects to the ADDRESS table through the insert, load, update and delete strings
 * that the constructor hands to the PersistenceDelegate base class. create and store bind city,
 * street and zip code in the column order of those strings, stamping the given user ID and the
 * current time. readRow reads the same order back, so loadInfo, selectList and getCollection all
 * share it. findAddressTaxArea and zipCodeExists use these queries for lookups by zip code.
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
import obvatia.bl.customer.Address;
import obvatia.bl.customer.AddressTaxArea;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Address (table ADDRESS). */
@Repository
public class PDAddress extends PersistenceDelegate<Address> {

    public PDAddress() {
        this.TABLENAME = "ADDRESS";
        this.CREATE = "insert into ADDRESS (ADDRESS_ID, CITY, STREET, ZIPCODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        this.LOAD = "select ADDRESS_ID, CITY, STREET, ZIPCODE, SYSTEMUSER_ID, TIMESTAMP from ADDRESS where ADDRESS_ID = ?";
        this.STORE = "update ADDRESS set CITY = ?, STREET = ?, ZIPCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ADDRESS_ID = ?";
        this.REMOVE = "delete from ADDRESS where ADDRESS_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Address obj, long sysUserID) throws Exception {
        // The new ID comes from getTableNextID before the insert. It is written to the object only
        // after execute returns, so a failed insert leaves the object's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "ADDRESS");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCity());
        stmt.setString(index++, obj.getStreet());
        stmt.setString(index++, obj.getZipCode());
        stmt.setLong(index++, sysUserID);
        // The last index is 6, the TIMESTAMP placeholder. The time comes from the application's
        // clock, not the database's.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Address obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCity());
        stmt.setString(index++, obj.getStreet());
        stmt.setString(index++, obj.getZipCode());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // After five set values, the ID binds to placeholder 6, the where clause of STORE.
        stmt.setLong(index, obj.getID());
        // An update that changes no row is raised as an SQLException with vendor code 1403, as
        // loadInfo does for a missing row.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Address obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The ID binds the single placeholder of LOAD, and only the first returned row is
            // read.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Address obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCity(rs.getString(2));
            obj.setStreet(rs.getString(3));
            obj.setZipCode(rs.getString(4));
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Address> selectList(String where, Object... values) throws ServerArchipelException {
        List<Address> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text follows the table name after a space. Callers therefore pass "where
            // ..." or an empty string for all rows, and the values bind in order from placeholder
            // 1.
            stmt = Transaction.getConnection().prepareStatement("select ADDRESS_ID, CITY, STREET, ZIPCODE, SYSTEMUSER_ID, TIMESTAMP from ADDRESS " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Address obj = new Address();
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

    public List<Address> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // No criteria, or criteria that give no where clause, select every address.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Address> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select ADDRESS_ID, CITY, STREET, ZIPCODE, SYSTEMUSER_ID, TIMESTAMP from ADDRESS where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Address obj = new Address();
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

    /** The tax area of the address's postal code (in its country), null when none is known. */
    public AddressTaxArea findAddressTaxArea(Address address) throws ServerArchipelException {
        // Matches on the zip code alone. When several rows match, only the first one returned is
        // used.
        List<Object[]> rows = DbUtils.queryRows("select TAXAREAID, CONFIDENCEINDICATOR from ADDRESSTAXAREA where ZIPCODE = ?", address.getZipCode());
        if (rows.isEmpty()) {
            return null;
        }
        // The returned area carries only the two columns read; its ID is never set.
        AddressTaxArea area = new AddressTaxArea();
        // A null TAXAREAID stays null; any other value becomes its string form.
        area.setTaxAreaID(rows.get(0)[0] == null ? null : String.valueOf(rows.get(0)[0]));
        // The confidence indicator is read as a long and narrowed to int.
        area.setConfidenceIndicator((int) DbUtils.asLong(rows.get(0)[1]));
        return area;
    }

    /** True when the criteria select an address (the zip code is known). */
    public boolean zipCodeExists(SelectionCriteria sc) throws ServerArchipelException {
        // Reads the whole matching list only to test whether it is empty.
        return !getCollection(sc).isEmpty();
    }
}
