/*
 * Maps CostCenter objects to COSTCENTER rows and answers cost center queries by customer,
 * distribution point, web user and cost center group. create, store and loadInfo work on
 * statements the PersistenceDelegate base prepares from the constructor's SQL. Every read goes
 * through readRow, whose column positions follow LOAD, and most finders hand a where clause and
 * values to selectList. Counting checks and bulk updates go straight through DbUtils, and all
 * statements run on the current Transaction connection.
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
        // CREATE lists INVOICEADDRESS_ID before SYSTEMUSER_ID while LOAD puts it last; create and
        // store follow this order, readRow follows LOAD's.
        this.CREATE = "insert into COSTCENTER (COSTCENTER_ID, CODE, CUSTOMER_ID, DESCRIPTION, INVOICEADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
        // readRow reads these positions, with INVOICEADDRESS_ID at 7, and selectList and
        // getCollection repeat this exact list.
        this.LOAD = "select COSTCENTER_ID, CODE, CUSTOMER_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, INVOICEADDRESS_ID from COSTCENTER where COSTCENTER_ID = ?";
        this.STORE = "update COSTCENTER set CODE = ?, CUSTOMER_ID = ?, DESCRIPTION = ?, INVOICEADDRESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTER_ID = ?";
        this.REMOVE = "delete from COSTCENTER where COSTCENTER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CostCenter obj, long sysUserID) throws Exception {
        // The key is fetched first and written back to obj only after the insert runs.
        long id = getTableNextID(Transaction.getConnection(), "COSTCENTER");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        // Customer and invoice address are nullable references, bound as SQL NULL when absent.
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.getDescription());
        setRef(stmt, index++, obj.getInvoiceAddress());
        stmt.setLong(index++, sysUserID);
        // index is 7 here, the last of the seven parameters.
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
        setRef(stmt, index++, obj.getInvoiceAddress());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // index has reached 7, the where COSTCENTER_ID parameter, after the six set-clause values.
        stmt.setLong(index, obj.getID());
        // Zero updated rows means the ID is gone, reported as an SQLException instead of a silent
        // no-op.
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
            // A missing row raises the same SQLException as store, so no partly filled object is
            // returned.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CostCenter obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            // wasNull separates NULL from an ID of 0; a row with customer NULL and invoice address
            // 12 gives no customer and an Address with ID 12.
            long customerID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setDescription(rs.getString(4));
            // A NULL SYSTEMUSER_ID is read as 0.
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
            // wasNull refers to the last column read, so it must follow getLong(7) directly.
            long invoiceAddressID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setInvoiceAddress(new Address(invoiceAddressID));
            }
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CostCenter> selectList(String where, Object... values) throws ServerArchipelException {
        List<CostCenter> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Callers supply the where keyword and any order by; values bind to the placeholders
            // from index 1.
            stmt = Transaction.getConnection().prepareStatement("select COSTCENTER_ID, CODE, CUSTOMER_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, INVOICEADDRESS_ID from COSTCENTER " + where);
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
            // If the handler returns, the rows read before the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CostCenter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria and a null clause from getSQLWhere both mean all rows, unordered.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CostCenter> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where keyword is added here, and doBindVariables must bind the parameters that
            // getSQLWhere put into the clause.
            stmt = Transaction.getConnection().prepareStatement("select COSTCENTER_ID, CODE, CUSTOMER_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, INVOICEADDRESS_ID from COSTCENTER where " + sqlWhere);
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

    /**
     * Binds the referenced object's ID, or an SQL NULL of type NUMERIC when it is absent.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    public CostCenter getCostCenterForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        // The scalar subselect gives the distribution point's cost center; an unknown point or one
        // without a cost center compares with NULL, matches nothing and yields null.
        List<CostCenter> list = selectList("where COSTCENTER_ID = (select COSTCENTER_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?)",
                distributionPointID);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The cost centers of the customer. */
    public List<CostCenter> getInfoCollection(long customerID) throws ServerArchipelException {
        return selectList("where CUSTOMER_ID = ? order by CODE", customerID);
    }

    /** Links the customer's cost centers that have no cost center group to its first cost center group. */
    public void connectUnlinkedCostCentersToCostCenterGroup(long customerID) throws ServerArchipelException {
        // Both placeholders take customerID; min picks the group with the lowest ID, and a
        // customer with no group yields NULL, so its rows stay without a group.
        DbUtils.update("update COSTCENTER set COSTCENTERGROUP_ID = (select min(COSTCENTERGROUP_ID) from COSTCENTERGROUP where CUSTOMER_ID = ?)"
                + " where CUSTOMER_ID = ? and COSTCENTERGROUP_ID is null", customerID, customerID);
    }

    /** True when a special charge of the customer is defined for one of its cost centers. */
    public boolean customerHasCostCenterSpecificSpecialCharge(long customerID) throws ServerArchipelException {
        // count(*) returns exactly one row, so the result is true as soon as one of the customer's
        // special charges has a cost center set.
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and COSTCENTER_ID is not null", customerID) > 0;
    }

    public boolean existsCostCenterOverview(long customerNumber, int custType) throws ServerArchipelException {
        // Only customerNumber is bound, so the clause from relatedCustomers must contain exactly
        // one placeholder.
        return DbUtils.queryLong(0, "select count(*) from COSTCENTER where CUSTOMER_ID in (" + PDDepartment.relatedCustomers(custType) + ")", customerNumber) > 0;
    }

    /** The cost centers of the customers related to the customer of the number (1 common customer, 2 debtor, 3 master account). */
    public List<CostCenter> getCostCenterOverview(long customerNumber, int custType) throws ServerArchipelException {
        // The list is ordered by customer and then code; as in the exists check, the
        // related-customers clause takes the single customerNumber parameter.
        List<CostCenter> list = selectList("where CUSTOMER_ID in (" + PDDepartment.relatedCustomers(custType) + ") order by CUSTOMER_ID, CODE", customerNumber);
        // readRow leaves each customer as an ID-only object, so each is filled through Customer's
        // persistence delegate, one load per cost center, even when cost centers share a customer.
        for (CostCenter cc : list) {
            if (cc.getCustomer() != null) {
                getPersistenceDelegateByPO(Customer.class).loadInfo(cc.getCustomer());
            }
        }
        return list;
    }

    public boolean existsCostCenterWithAddress(long addressID) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from COSTCENTER where INVOICEADDRESS_ID = ?", addressID) > 0;
    }

    /** The customer's cost centers of the departments of the web user (all when the web user has none). */
    public List<CostCenter> getAllCostCentersForCustomerForWeb(long customerID, long webUserID) throws ServerArchipelException {
        String webDepartments = "select wd.DEPARTMENT_ID from WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wuc where wd.WEBUSERCUSTOMER_ID = wuc.WEBUSERCUSTOMER_ID"
                + " and wuc.WEBUSER_ID = ? and wuc.CUSTOMER_ID = ?";
        // Counting the subselect's rows tells whether the web user has any department for this
        // customer; it binds webUserID and then customerID in the subselect's order.
        boolean byWebUser = DbUtils.queryLong(0, "select count(*) from (" + webDepartments + ")", webUserID, customerID) > 0;
        if (!byWebUser) {
            // Without departments for this web user and customer, every cost center of the
            // customer is returned.
            return selectList("where CUSTOMER_ID = ? order by CODE", customerID);
        }
        // The values follow the placeholder order: customerID for the outer filter, then webUserID
        // and customerID for the embedded department subselect.
        return selectList("where CUSTOMER_ID = ? and COSTCENTER_ID in (select COSTCENTER_ID from DEPARTMENT where DEPARTMENT_ID in (" + webDepartments + "))"
                + " order by CODE", customerID, webUserID, customerID);
    }

    /** The customer's cost centers of the group (costCenterGroupID <= 0: those in no group). */
    public List<CostCenter> getAllCostCentersPerCustomerAndCostCenterGroup(long customerID, long costCenterGroupID) throws ServerArchipelException {
        // A group ID of 0 or below selects the ungrouped cost centers, for example group 0 with
        // customer 5 gives customer 5's cost centers whose group is NULL.
        return costCenterGroupID > 0 ? selectList("where CUSTOMER_ID = ? and COSTCENTERGROUP_ID = ? order by CODE", customerID, costCenterGroupID)
                : selectList("where CUSTOMER_ID = ? and COSTCENTERGROUP_ID is null order by CODE", customerID);
    }

    /** The address a new cost center of the customer is invoiced at: the customer's invoice address, else its visit address. */
    public Address getDefaultAddressForCostCenter(long customerID) throws ServerArchipelException {
        // coalesce takes the invoice address, else the visit address; only an ID above 0 becomes
        // an Address, anything else returns null.
        long addressID = DbUtils.queryLong(-1, "select coalesce(INVOICEADDRESS_ID, VISITADDRESS_ID) from CUSTOMER where CUSTOMER_ID = ?", customerID);
        return addressID > 0 ? new Address(addressID) : null;
    }

    /** The code and description of the cost center of the distribution point (of the customer); empty when it has none. */
    public ArrayList getHistoryCostCenter(long distributionPointID, long customerID) throws ServerArchipelException {
        // The join requires the distribution point's cost center to belong to the given customer,
        // so a mismatched customer gives an empty list.
        List<Object[]> rows = DbUtils.queryRows("select cc.CODE, cc.DESCRIPTION from COSTCENTER cc, DISTRIBUTIONPOINT dp where dp.COSTCENTER_ID = cc.COSTCENTER_ID"
                + " and dp.DISTRIBUTIONPOINT_ID = ? and cc.CUSTOMER_ID = ?", distributionPointID, customerID);
        // Only the first row is used, giving a list of CODE then DESCRIPTION.
        return rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(java.util.Arrays.asList(rows.get(0)));
    }

    /** The customer's cost centers (customerID <= 0: of all customers) of the cost center group when > 0. */
    public List<CostCenter> getInfoCollection(long customerID, boolean additionalInfo, long costCenterGroupID) throws ServerArchipelException {
        // Each filter is bound twice so that (? <= 0 or column = ?) drops out when its ID is 0 or
        // below; customer 5 and group 0 give all of customer 5's cost centers.
        return selectList("where (? <= 0 or CUSTOMER_ID = ?) and (? <= 0 or COSTCENTERGROUP_ID = ?) order by CODE", customerID, customerID,
                costCenterGroupID, costCenterGroupID);
    }
}
