package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerDeliveryScheme (table CUSTOMERDELIVERYSCHEME). */
@Repository
public class PDCustomerDeliveryScheme extends PersistenceDelegate<CustomerDeliveryScheme> {

    public PDCustomerDeliveryScheme() {
        this.TABLENAME = "CUSTOMERDELIVERYSCHEME";
        this.CREATE = "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, ACTIVE, DAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        this.LOAD = "select CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, ACTIVE, DAY_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDELIVERYSCHEME where CUSTOMERDELIVERYSCHEME_ID = ?";
        this.STORE = "update CUSTOMERDELIVERYSCHEME set CUSTOMER_ID = ?, ACTIVE = ?, DAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERDELIVERYSCHEME_ID = ?";
        this.REMOVE = "delete from CUSTOMERDELIVERYSCHEME where CUSTOMERDELIVERYSCHEME_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerDeliveryScheme obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERDELIVERYSCHEME");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        setRef(stmt, index++, obj.getDay());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerDeliveryScheme obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        setRef(stmt, index++, obj.getDay());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerDeliveryScheme obj) throws Exception {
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
    protected void readRow(ResultSet rs, CustomerDeliveryScheme obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long customerID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setActive("Y".equals(rs.getString(3)));
            long dayID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setDay(new Day(dayID));
            }
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerDeliveryScheme> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerDeliveryScheme> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, ACTIVE, DAY_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDELIVERYSCHEME " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerDeliveryScheme obj = new CustomerDeliveryScheme();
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

    public List<CustomerDeliveryScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerDeliveryScheme> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, ACTIVE, DAY_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDELIVERYSCHEME where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerDeliveryScheme obj = new CustomerDeliveryScheme();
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


    /**
     * For the log of the inactivation of delivery schemes: one row per delivery scheme day of the plant's customers that are
     * no longer active, as a Customer carrying the scheme id (contract weeks left), the scheme code (extra name 1) and the day
     * number (interface id). The plant's US delivery days setting is handed on by the caller.
     */
    public List<Customer> getCustomerDeliveryDaysForLogForProcessInactivateCustDS(long plantID, boolean usDeliveryDays) throws ServerArchipelException {
        List<Customer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, cds.DELIVERYSCHEME_ID, ds.CODE, d.DAYNUMBER"
                    + " from CUSTOMER c, CUSTOMERDELIVERYSCHEME cds, DELIVERYSCHEME ds, DAY d, BUSINESSUNIT bu"
                    + " where cds.CUSTOMER_ID = c.CUSTOMER_ID and cds.DELIVERYSCHEME_ID = ds.DELIVERYSCHEME_ID and cds.DAY_ID = d.DAY_ID"
                    + " and c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ?"
                    + " and (c.ACTIVE = 'N' or c.DATEINACTIVE < current_date)"
                    + " order by c.CUSTOMERNUMBER, cds.DELIVERYSCHEME_ID, d.DAYNUMBER");
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer customer = new Customer(rs.getLong(1), rs.getLong(2), rs.getString(3));
                customer.setContractWeeksLeft(rs.getLong(4));
                customer.setExtraname1(rs.getString(5));
                customer.setCustInterfaceID(rs.getLong(6));
                result.add(customer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** True when the customer has a delivery scheme of billing type on the day number. */
    public boolean isBillingDayForCustomer(long customerID, int dayNumber) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMERDELIVERYDAY cdd, DAY d where cdd.DAY_ID = d.DAY_ID and cdd.CUSTOMER_ID = ?"
                + " and d.DAYNUMBER = ? and cdd.DELIVERYTYPE = 'B'", customerID, dayNumber) > 0;
    }

    /** The customer's delivery schemes (only the active ones when asked). */
    public List<CustomerDeliveryScheme> loadAll(long customerID, boolean onlyActive) throws ServerArchipelException {
        return selectList("where CUSTOMER_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by DAY_ID", customerID);
    }

    public boolean isCustomerDeliverySchemeDefined(long customerID, long deliverySchemeID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", customerID, deliverySchemeID) > 0;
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
