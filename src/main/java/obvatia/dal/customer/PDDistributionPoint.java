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
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of DistributionPoint (table DISTRIBUTIONPOINT). */
@Repository
public class PDDistributionPoint extends PersistenceDelegate<DistributionPoint> {

    public PDDistributionPoint() {
        this.TABLENAME = "DISTRIBUTIONPOINT";
        this.CREATE = "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, DESCRIPTION, DISTRIBUTIONPOINTNUMBER, REMARKONPACKINGNOTE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
        this.LOAD = "select DISTRIBUTIONPOINT_ID, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, DESCRIPTION, DISTRIBUTIONPOINTNUMBER, REMARKONPACKINGNOTE, SYSTEMUSER_ID, TIMESTAMP from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?";
        this.STORE = "update DISTRIBUTIONPOINT set ACTIVE = ?, COSTCENTER_ID = ?, DELIVERYPOINT_ID = ?, DEPARTMENT_ID = ?, DESCRIPTION = ?, DISTRIBUTIONPOINTNUMBER = ?, REMARKONPACKINGNOTE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRIBUTIONPOINT_ID = ?";
        this.REMOVE = "delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, DistributionPoint obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "DISTRIBUTIONPOINT");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        setRef(stmt, index++, obj.getCostCenter());
        setRef(stmt, index++, obj.getDeliveryPoint());
        setRef(stmt, index++, obj.getDepartment());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, obj.getDistributionPointNumber());
        stmt.setString(index++, obj.getRemarkOnPackingNote());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DistributionPoint obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        setRef(stmt, index++, obj.getCostCenter());
        setRef(stmt, index++, obj.getDeliveryPoint());
        setRef(stmt, index++, obj.getDepartment());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, obj.getDistributionPointNumber());
        stmt.setString(index++, obj.getRemarkOnPackingNote());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DistributionPoint obj) throws Exception {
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
    protected void readRow(ResultSet rs, DistributionPoint obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setActive("Y".equals(rs.getString(2)));
            long costCenterID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setCostCenter(new CostCenter(costCenterID));
            }
            long deliveryPointID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
            }
            long departmentID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setDepartment(new Department(departmentID));
            }
            obj.setDescription(rs.getString(6));
            obj.setDistributionPointNumber(rs.getLong(7));
            obj.setRemarkOnPackingNote(rs.getString(8));
            obj.setSystemUserID(rs.getLong(9));
            obj.setTimestamp(rs.getTimestamp(10));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<DistributionPoint> selectList(String where, Object... values) throws ServerArchipelException {
        List<DistributionPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select DISTRIBUTIONPOINT_ID, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, DESCRIPTION, DISTRIBUTIONPOINTNUMBER, REMARKONPACKINGNOTE, SYSTEMUSER_ID, TIMESTAMP from DISTRIBUTIONPOINT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DistributionPoint obj = new DistributionPoint();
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

    public List<DistributionPoint> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<DistributionPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select DISTRIBUTIONPOINT_ID, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, DESCRIPTION, DISTRIBUTIONPOINTNUMBER, REMARKONPACKINGNOTE, SYSTEMUSER_ID, TIMESTAMP from DISTRIBUTIONPOINT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DistributionPoint obj = new DistributionPoint();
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

    private DistributionPoint first(List<DistributionPoint> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public long getCustomerOfDistributionPoint(long distributionPointID) throws ServerArchipelException {
        return queryLong("select d.CUSTOMER_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.DEPARTMENT_ID = d.DEPARTMENT_ID"
                + " and dp.DISTRIBUTIONPOINT_ID = ?", distributionPointID);
    }

    public long getDeliveryPointForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        return queryLong("select DELIVERYPOINT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?", distributionPointID);
    }

    /** The distribution point with its department (and customer) and delivery point loaded. */
    public DistributionPoint getDistributionPointDetailsForECA(long distributionPointID) throws ServerArchipelException {
        DistributionPoint dp = first(selectList("where DISTRIBUTIONPOINT_ID = ?", distributionPointID));
        if (dp != null) {
            loadDepartmentInfo(dp);
        }
        return dp;
    }

    public DistributionPoint getDistributionPointForCleanReturnWeighing(long distributionPointID) throws ServerArchipelException {
        return getDistributionPointDetailsForECA(distributionPointID);
    }

    /** The distribution point of the unique item pool. */
    public DistributionPoint getDistributionPointForUniqueItemCRBL(long uniqueItemPoolID) throws ServerArchipelException {
        return first(selectList("where DISTRIBUTIONPOINT_ID = (select DISTRIBUTIONPOINT_ID from UNIQUEITEM where UNIQUEITEM_ID = ?)",
                uniqueItemPoolID));
    }

    public List<DistributionPoint> getDistributionPointsForDepartment(long departmentID) throws ServerArchipelException {
        return selectList("where DEPARTMENT_ID = ? order by DISTRIBUTIONPOINTNUMBER", departmentID);
    }

    /** The first distribution point of the customer's departments. */
    public DistributionPoint getFirstDistributionPointOfCustomer(long customerID) throws ServerArchipelException {
        return first(selectList("where DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ?)"
                + " order by ACTIVE desc, DISTRIBUTIONPOINTNUMBER", customerID));
    }

    /** The id of the first distribution point of the department (only active ones when asked), -1 when none. */
    public long getFirstDistributionPointOfDepartment(long departmentID, boolean onlyActive) throws ServerArchipelException {
        return queryLong("select DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT where DEPARTMENT_ID = ?"
                + (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by DISTRIBUTIONPOINTNUMBER", departmentID);
    }

    /** The distribution points of the department, only the active ones when asked. */
    public List<DistributionPoint> loadAll(long departmentID, boolean onlyActive) throws ServerArchipelException {
        return selectList("where DEPARTMENT_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by DISTRIBUTIONPOINTNUMBER", departmentID);
    }

    /** Loads the department (with its customer) of the distribution point. */
    public void loadDepartmentInfo(DistributionPoint dp) throws ServerArchipelException {
        if (dp.getDepartment() == null) {
            return;
        }
        getPersistenceDelegateByPO(Department.class).loadInfo(dp.getDepartment());
        if (dp.getDepartment().getCustomer() != null) {
            getPersistenceDelegateByPO(obvatia.bl.customer.Customer.class).loadInfo(dp.getDepartment().getCustomer());
        }
    }

    public void loadInfoForScanning(DistributionPoint dp) throws ServerArchipelException {
        loadInfo(dp);
        loadDepartmentInfo(dp);
    }

    public void loadRelatedInfo(DistributionPoint dp) throws ServerArchipelException {
        loadInfoForScanning(dp);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        return result.isEmpty() ? -1 : result.get(0);
    }

    /** Runs a select of one number column with the given values bound; the values of all rows (null read as 0). */
    protected List<Long> queryLongs(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
