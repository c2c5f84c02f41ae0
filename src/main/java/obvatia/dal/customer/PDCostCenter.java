package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CostCenter (table COSTCENTER). */
@Repository
public class PDCostCenter extends PersistenceDelegate<CostCenter> {

    public PDCostCenter() {
        this.TABLENAME = "COSTCENTER";
        this.CREATE = "insert into COSTCENTER (COSTCENTER_ID, CODE, CUSTOMER_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        this.LOAD = "select COSTCENTER_ID, CODE, CUSTOMER_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from COSTCENTER where COSTCENTER_ID = ?";
        this.STORE = "update COSTCENTER set CODE = ?, CUSTOMER_ID = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTER_ID = ?";
        this.REMOVE = "delete from COSTCENTER where COSTCENTER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CostCenter obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "COSTCENTER");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CostCenter obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CostCenter obj) throws Exception {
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
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CostCenter obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            long customerID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setDescription(rs.getString(4));
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CostCenter> selectList(String where, Object... values) throws ServerArchipelException {
        List<CostCenter> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select COSTCENTER_ID, CODE, CUSTOMER_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from COSTCENTER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CostCenter obj = new CostCenter();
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

    public List<CostCenter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CostCenter> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select COSTCENTER_ID, CODE, CUSTOMER_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from COSTCENTER where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CostCenter obj = new CostCenter();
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

    public CostCenter getCostCenterForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        List<CostCenter> list = selectList("where COSTCENTER_ID = (select COSTCENTER_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?)",
                distributionPointID);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The cost centers of the customer. */
    public List<CostCenter> getInfoCollection(long customerID) throws ServerArchipelException {
        return selectList("where CUSTOMER_ID = ? order by CODE", customerID);
    }
}
