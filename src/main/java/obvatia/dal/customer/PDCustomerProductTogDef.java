/*
 * Maps CustomerProductTogDef rows to and from CUSTOMERPRODUCTTOGDEF, whose columns are a customer,
 * product, tax group and turnover group, a numeric type, the user and a timestamp.
 * PersistenceDelegate runs the constructor's SQL and calls create, store and loadInfo with the
 * prepared statement. setRef writes each optional reference as its ID or SQL NULL, and readRow
 * rebuilds references holding only the ID. selectList and getCollection share readRow for
 * multi-row reads, and deleteCustomerProductTog removes rows by four identifying values.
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
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerProductTogDef (table CUSTOMERPRODUCTTOGDEF). */
@Repository
public class PDCustomerProductTogDef extends PersistenceDelegate<CustomerProductTogDef> {

    public PDCustomerProductTogDef() {
        this.TABLENAME = "CUSTOMERPRODUCTTOGDEF";
        // CREATE, LOAD and STORE list the columns in one order, which create, readRow and store
        // follow by position.
        this.CREATE = "insert into CUSTOMERPRODUCTTOGDEF (CUSTOMERPRODUCTTOGDEF_ID, CUSTOMER_ID, PRODUCT_ID, TAXGROUP_ID, TURNOVERGROUP_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select CUSTOMERPRODUCTTOGDEF_ID, CUSTOMER_ID, PRODUCT_ID, TAXGROUP_ID, TURNOVERGROUP_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERPRODUCTTOGDEF where CUSTOMERPRODUCTTOGDEF_ID = ?";
        this.STORE = "update CUSTOMERPRODUCTTOGDEF set CUSTOMER_ID = ?, PRODUCT_ID = ?, TAXGROUP_ID = ?, TURNOVERGROUP_ID = ?, TYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPRODUCTTOGDEF_ID = ?";
        this.REMOVE = "delete from CUSTOMERPRODUCTTOGDEF where CUSTOMERPRODUCTTOGDEF_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerProductTogDef obj, long sysUserID) throws Exception {
        // The ID is drawn before the insert and set on the object only once execute has succeeded.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERPRODUCTTOGDEF");
        int index = 1;
        stmt.setLong(index++, id);
        
        // References go to parameters 2 to 5; a null one becomes SQL NULL through setRef.
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getTaxGroup());
        setRef(stmt, index++, obj.getTurnoverGroup());
        stmt.setInt(index++, obj.getType());
        stmt.setLong(index++, sysUserID);
        // Server time of this call, not the object's own timestamp, which stays unchanged.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerProductTogDef obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getTaxGroup());
        setRef(stmt, index++, obj.getTurnoverGroup());
        stmt.setInt(index++, obj.getType());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // Index 8 here, the ID in the where clause after the seven set values.
        stmt.setLong(index, obj.getID());
        // No row with this ID is reported as an SQLException with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerProductTogDef obj) throws Exception {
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
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerProductTogDef obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long customerID = rs.getLong(2);
            // Checked right after each getLong, since wasNull refers to the last column read. A
            // NULL leaves the reference as it was on the object.
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            long productID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            long taxGroupID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setTaxGroup(new TaxGroup(taxGroupID));
            }
            long turnoverGroupID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
            }
            obj.setType(rs.getInt(6));
            obj.setSystemUserID(rs.getLong(7));
            obj.setTimestamp(rs.getTimestamp(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerProductTogDef> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerProductTogDef> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where clause is appended after a space, and the varargs bind to parameters 1..n
            // in order, so they must match the clause's placeholders.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERPRODUCTTOGDEF_ID, CUSTOMER_ID, PRODUCT_ID, TAXGROUP_ID, TURNOVERGROUP_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERPRODUCTTOGDEF " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerProductTogDef obj = new CustomerProductTogDef();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures are passed to ExceptionHandlerServer.handle and the resources are closed in
            // finally. If handle returns, the rows collected so far come back.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerProductTogDef> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Only a null clause reads every row through selectList. A clause from the criteria goes
        // after "where" and is bound by doBindVariables.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerProductTogDef> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERPRODUCTTOGDEF_ID, CUSTOMER_ID, PRODUCT_ID, TAXGROUP_ID, TURNOVERGROUP_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERPRODUCTTOGDEF where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerProductTogDef obj = new CustomerProductTogDef();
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
            // A null reference is bound as NUMERIC NULL; otherwise its ID is bound.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    public void deleteCustomerProductTog(long customerID, long productID, int type, long turnoverGroupID) throws ServerArchipelException {
        // All four values must match. Rows whose PRODUCT_ID or TURNOVERGROUP_ID is NULL never
        // equal a bound value and are kept.
        DbUtils.update("delete from CUSTOMERPRODUCTTOGDEF where CUSTOMER_ID = ? and PRODUCT_ID = ? and TYPE = ? and TURNOVERGROUP_ID = ?", customerID, productID,
                type, turnoverGroupID);
    }
}
