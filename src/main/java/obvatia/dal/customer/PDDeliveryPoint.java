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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of DeliveryPoint (table DELIVERYPOINT). */
@Repository
public class PDDeliveryPoint extends PersistenceDelegate<DeliveryPoint> {

    public PDDeliveryPoint() {
        this.TABLENAME = "DELIVERYPOINT";
        this.CREATE = "insert into DELIVERYPOINT (DELIVERYPOINT_ID, ACTIVE, CODE, CUSTOMER_ID, DELIVERYADDRESS_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select DELIVERYPOINT_ID, ACTIVE, CODE, CUSTOMER_ID, DELIVERYADDRESS_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINT where DELIVERYPOINT_ID = ?";
        this.STORE = "update DELIVERYPOINT set ACTIVE = ?, CODE = ?, CUSTOMER_ID = ?, DELIVERYADDRESS_ID = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYPOINT_ID = ?";
        this.REMOVE = "delete from DELIVERYPOINT where DELIVERYPOINT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, DeliveryPoint obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "DELIVERYPOINT");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getDeliveryAddress());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DeliveryPoint obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getDeliveryAddress());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DeliveryPoint obj) throws Exception {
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
    protected void readRow(ResultSet rs, DeliveryPoint obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setActive("Y".equals(rs.getString(2)));
            obj.setCode(rs.getString(3));
            long customerID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            long deliveryAddressID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setDeliveryAddress(new Address(deliveryAddressID));
            }
            obj.setDescription(rs.getString(6));
            obj.setSystemUserID(rs.getLong(7));
            obj.setTimestamp(rs.getTimestamp(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<DeliveryPoint> selectList(String where, Object... values) throws ServerArchipelException {
        List<DeliveryPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select DELIVERYPOINT_ID, ACTIVE, CODE, CUSTOMER_ID, DELIVERYADDRESS_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryPoint obj = new DeliveryPoint();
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

    public List<DeliveryPoint> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<DeliveryPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select DELIVERYPOINT_ID, ACTIVE, CODE, CUSTOMER_ID, DELIVERYADDRESS_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryPoint obj = new DeliveryPoint();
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

    private DeliveryPoint first(List<DeliveryPoint> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public DeliveryPoint getActiveDeliveryPointForDepartment(long departmentID) throws ServerArchipelException {
        return first(selectList("where DELIVERYPOINT_ID in (select DELIVERYPOINT_ID from DISTRIBUTIONPOINT where DEPARTMENT_ID = ? and ACTIVE = 'Y')"
                + " and ACTIVE = 'Y' order by DELIVERYPOINT_ID", departmentID));
    }

    public DeliveryPoint getDeliveryPointForDistribPoint(long distributionPointID) throws ServerArchipelException {
        return first(selectList("where DELIVERYPOINT_ID = (select DELIVERYPOINT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?)",
                distributionPointID));
    }

    public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        return first(selectList("where DELIVERYPOINT_ID = (select DELIVERYPOINT_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?)",
                wearerEmploymentID));
    }

    /** The delivery point with its delivery address loaded. */
    public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointID) throws ServerArchipelException {
        DeliveryPoint deliveryPoint = first(selectList("where DELIVERYPOINT_ID = ?", deliveryPointID));
        if (deliveryPoint != null && deliveryPoint.getDeliveryAddress() != null) {
            getPersistenceDelegateByPO(obvatia.bl.customer.Address.class).loadInfo(deliveryPoint.getDeliveryAddress());
        }
        return deliveryPoint;
    }

    public List<DeliveryPoint> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException {
        return selectList("where CUSTOMER_ID = ? order by CODE", customerID);
    }

    /** The delivery point of the customer when it has exactly one active delivery point, else null. */
    public DeliveryPoint getOnlyUniqueDeliveryPoint(long customerID) throws ServerArchipelException {
        List<DeliveryPoint> list = selectList("where CUSTOMER_ID = ? and ACTIVE = 'Y'", customerID);
        return list.size() == 1 ? list.get(0) : null;
    }
}
