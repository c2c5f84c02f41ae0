/*
 * Maps CustomerProductTaxDef rows to and from CUSTOMERPRODUCTTAXDEF; each row links a customer and
 * product to a tax group and turnover group under a numeric type. PersistenceDelegate runs the
 * constructor's SQL and calls create, store and loadInfo with the prepared statement. setRef turns
 * each optional reference into an ID or SQL NULL, and readRow turns non-null IDs back into
 * reference objects holding only that ID. selectList and getCollection share readRow for multi-row
 * reads, and getAllCustomerProductTaxTurnoverDefs folds a customer's rows into one tax summary per
 * product.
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
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerProductTaxDef (table CUSTOMERPRODUCTTAXDEF). */
@Repository
public class PDCustomerProductTaxDef extends PersistenceDelegate<CustomerProductTaxDef> {

    public PDCustomerProductTaxDef() {
        this.TABLENAME = "CUSTOMERPRODUCTTAXDEF";
        // Eight placeholders in column order, with parameter 1 as the ID.
        this.CREATE = "insert into CUSTOMERPRODUCTTAXDEF (CUSTOMERPRODUCTTAXDEF_ID, CUSTOMER_ID, PRODUCT_ID, TAXGROUP_ID, TURNOVERGROUP_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select CUSTOMERPRODUCTTAXDEF_ID, CUSTOMER_ID, PRODUCT_ID, TAXGROUP_ID, TURNOVERGROUP_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERPRODUCTTAXDEF where CUSTOMERPRODUCTTAXDEF_ID = ?";
        this.STORE = "update CUSTOMERPRODUCTTAXDEF set CUSTOMER_ID = ?, PRODUCT_ID = ?, TAXGROUP_ID = ?, TURNOVERGROUP_ID = ?, TYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPRODUCTTAXDEF_ID = ?";
        this.REMOVE = "delete from CUSTOMERPRODUCTTAXDEF where CUSTOMERPRODUCTTAXDEF_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerProductTaxDef obj, long sysUserID) throws Exception {
        // The ID is drawn before the insert and set on the object only after execute returns
        // without error.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERPRODUCTTAXDEF");
        int index = 1;
        stmt.setLong(index++, id);
        
        // The four references fill parameters 2 to 5 in CREATE's column order. Any of them may be
        // null and is then stored as SQL NULL.
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getTaxGroup());
        setRef(stmt, index++, obj.getTurnoverGroup());
        stmt.setInt(index++, obj.getType());
        stmt.setLong(index++, sysUserID);
        // Stamped with the server clock at call time; the object's timestamp field is not updated
        // here.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerProductTaxDef obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getTaxGroup());
        setRef(stmt, index++, obj.getTurnoverGroup());
        stmt.setInt(index++, obj.getType());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // After the seven set values the index is 8, the ID in the where clause.
        stmt.setLong(index, obj.getID());
        // Zero rows updated means the ID is not in the table, which is raised as an SQLException
        // with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerProductTaxDef obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // This is the only parameter of LOAD. The statement comes from the caller, and only
            // the result set is closed below.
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
    protected void readRow(ResultSet rs, CustomerProductTaxDef obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long customerID = rs.getLong(2);
            // wasNull reports on the column just read, so it must directly follow its getLong. For
            // a NULL column the setter is skipped and the object keeps whatever reference it
            // already had.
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
    protected List<CustomerProductTaxDef> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerProductTaxDef> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The clause is appended after a space and the values bind to parameters 1..n in
            // order. The caller's placeholders must therefore match the varargs one to one, and an
            // empty clause reads the whole table.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERPRODUCTTAXDEF_ID, CUSTOMER_ID, PRODUCT_ID, TAXGROUP_ID, TURNOVERGROUP_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERPRODUCTTAXDEF " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerProductTaxDef obj = new CustomerProductTaxDef();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle, with both resources closed in finally.
            // If handle returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerProductTaxDef> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Only a null clause, from null criteria or from getSQLWhere, falls back to an unfiltered
        // read. Otherwise the clause follows "where" and the criteria bind their own variables.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerProductTaxDef> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERPRODUCTTAXDEF_ID, CUSTOMER_ID, PRODUCT_ID, TAXGROUP_ID, TURNOVERGROUP_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERPRODUCTTAXDEF where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerProductTaxDef obj = new CustomerProductTaxDef();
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
            // NUMERIC is given as the SQL type so the driver can bind the NULL for a missing
            // reference.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    public void deleteCustomerProductTax(long customerID, long productID) throws ServerArchipelException {
        // Both IDs are bound with equality, so rows whose PRODUCT_ID is NULL never match and are
        // kept.
        DbUtils.update("delete from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = ? and PRODUCT_ID = ?", customerID, productID);
    }

    /**
     * Per product of the customer (the given one when > 0): its tax groups by type (1 rent, 2 wash, 3 replacement, 4 sales, 5 wash of
     * customer-owned garments) and its turnover group definitions.
     */
    public List<CustomerProductTaxTurnoverDef> getAllCustomerProductTaxTurnoverDefs(long customerID, long productID) throws ServerArchipelException {
        java.util.Map<Long, CustomerProductTaxTurnoverDef> defs = new java.util.LinkedHashMap<>();
        // productID is bound twice. With 0 or less the first test is true and all of the
        // customer's products are read; with 42, only PRODUCT_ID 42 rows are read. Ordering by
        // PRODUCT_ID and TYPE lets the map below fill in product order.
        for (CustomerProductTaxDef tax : selectList("where CUSTOMER_ID = ? and (? <= 0 or PRODUCT_ID = ?) order by PRODUCT_ID, TYPE", customerID, productID, productID)) {
            // Rows without a product are grouped under key -1.
            long pid = tax.getProduct() == null ? -1 : tax.getProduct().getID();
            // The summary is made on the first row of each product and takes that row's product
            // reference. Later rows of the same product only add taxes.
            CustomerProductTaxTurnoverDef def = defs.computeIfAbsent(pid, k -> {
                CustomerProductTaxTurnoverDef d = new CustomerProductTaxTurnoverDef();
                d.setCustomerID(customerID);
                d.setProduct(tax.getProduct());
                return d;
            });
            // If two rows share a product and type, the later one overwrites the earlier. A type
            // outside 1 to 5 adds no tax but has still created the product's entry.
            switch (tax.getType()) {
                case 1: def.setRentTax(tax.getTaxGroup()); break;
                case 2: def.setWashTax(tax.getTaxGroup()); break;
                case 3: def.setReplacementTax(tax.getTaxGroup()); break;
                case 4: def.setSalesTax(tax.getTaxGroup()); break;
                case 5: def.setWashCOGTax(tax.getTaxGroup()); break;
                default: break;
            }
        }
        // The LinkedHashMap keeps first-seen order, so the list follows PRODUCT_ID order. No
        // matching rows gives an empty list.
        return new ArrayList<>(defs.values());
    }
}
