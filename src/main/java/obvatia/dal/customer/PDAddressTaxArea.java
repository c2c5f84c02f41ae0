/*
 * Maps AddressTaxArea objects to the ADDRESSTAXAREA table through the SQL strings that the
 * constructor hands to the PersistenceDelegate base class. create and store bind the confidence
 * indicator and the tax area ID in the column order of those strings, with the given user ID and
 * the current time. readRow reads that same order, and loadInfo, selectList and getCollection all
 * rely on it.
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
import obvatia.bl.customer.AddressTaxArea;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of AddressTaxArea (table ADDRESSTAXAREA). */
@Repository
public class PDAddressTaxArea extends PersistenceDelegate<AddressTaxArea> {

    public PDAddressTaxArea() {
        this.TABLENAME = "ADDRESSTAXAREA";
        // The column order here is the confidence indicator, then the tax area ID. create, store
        // and readRow all follow it, so changing it means changing all three.
        this.CREATE = "insert into ADDRESSTAXAREA (ADDRESSTAXAREA_ID, CONFIDENCEINDICATOR, TAXAREAID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select ADDRESSTAXAREA_ID, CONFIDENCEINDICATOR, TAXAREAID, SYSTEMUSER_ID, TIMESTAMP from ADDRESSTAXAREA where ADDRESSTAXAREA_ID = ?";
        this.STORE = "update ADDRESSTAXAREA set CONFIDENCEINDICATOR = ?, TAXAREAID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ADDRESSTAXAREA_ID = ?";
        this.REMOVE = "delete from ADDRESSTAXAREA where ADDRESSTAXAREA_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, AddressTaxArea obj, long sysUserID) throws Exception {
        // The ID is taken before the insert and set on the object only after execute returns. A
        // failed insert therefore leaves the object's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "ADDRESSTAXAREA");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setInt(index++, obj.getConfidenceIndicator());
        stmt.setString(index++, obj.getTaxAreaID());
        stmt.setLong(index++, sysUserID);
        // index ends at 5, the TIMESTAMP placeholder, filled from the application's clock.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, AddressTaxArea obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setInt(index++, obj.getConfidenceIndicator());
        stmt.setString(index++, obj.getTaxAreaID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // After four set values, the ID binds to placeholder 5, the where clause of STORE.
        stmt.setLong(index, obj.getID());
        // An update that changes no row is raised as an SQLException with vendor code 1403, the
        // same signal loadInfo gives for a missing row.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, AddressTaxArea obj) throws Exception {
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
    protected void readRow(ResultSet rs, AddressTaxArea obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getInt turns a null CONFIDENCEINDICATOR into 0.
            obj.setConfidenceIndicator(rs.getInt(2));
            obj.setTaxAreaID(rs.getString(3));
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<AddressTaxArea> selectList(String where, Object... values) throws ServerArchipelException {
        List<AddressTaxArea> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text follows the table name after a space, so callers pass "where ..." or
            // an empty string for every row. The values bind in order from placeholder 1.
            stmt = Transaction.getConnection().prepareStatement("select ADDRESSTAXAREA_ID, CONFIDENCEINDICATOR, TAXAREAID, SYSTEMUSER_ID, TIMESTAMP from ADDRESSTAXAREA " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                AddressTaxArea obj = new AddressTaxArea();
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

    public List<AddressTaxArea> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // No criteria, or criteria that give no where clause, select every tax area.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<AddressTaxArea> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select ADDRESSTAXAREA_ID, CONFIDENCEINDICATOR, TAXAREAID, SYSTEMUSER_ID, TIMESTAMP from ADDRESSTAXAREA where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                AddressTaxArea obj = new AddressTaxArea();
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
}
