/*
 * Maps CustomerInvLineTypeTaxDef objects to rows of CUSTOMERINVLINETYPETAXDEF, each linking a
 * customer and an invoice line type to a tax ID. The constructor writes the SQL texts into the
 * inherited CREATE, STORE, LOAD and REMOVE fields. create, store and loadInfo each get a prepared
 * statement and bind or read it by position. values and read define how fields meet the column
 * order of FIELDS, so FIELDS, values and read must change together. getCollection and select build
 * ad hoc selects over the same columns.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInvLineTypeTaxDef;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the customer's tax per invoice line type (table CUSTOMERINVLINETYPETAXDEF). */
@Repository
public class PDCustomerInvLineTypeTaxDef extends PersistenceDelegate<CustomerInvLineTypeTaxDef> {

    /**
     * Column order shared by the insert, the LOAD select, select and the indexes in read: position
     * 1 is the ID, and positions 2 to 6 take the entries of values in turn.
     */
    private static final String FIELDS = "CUSTOMERINVLINETYPETAXDEF_ID, CUSTOMER_ID, INVLINETYPE_ID, TAX_ID, SYSTEMUSER_ID, TIMESTAMP";

    public PDCustomerInvLineTypeTaxDef() {
        TABLENAME = "CUSTOMERINVLINETYPETAXDEF";
        // getParams is asked for six placeholders, one per column in FIELDS, so the count has to
        // follow any change to FIELDS.
        CREATE = "insert into CUSTOMERINVLINETYPETAXDEF (" + FIELDS + ") values (" + getParams(6) + ")";
        // The same five columns as values, in the same order, with the ID last as the sixth
        // parameter.
        STORE = "update CUSTOMERINVLINETYPETAXDEF set CUSTOMER_ID = ?, INVLINETYPE_ID = ?, TAX_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINVLINETYPETAXDEF_ID = ?";
        LOAD = "select " + FIELDS + " from CUSTOMERINVLINETYPETAXDEF where CUSTOMERINVLINETYPETAXDEF_ID = ?";
        REMOVE = "delete from CUSTOMERINVLINETYPETAXDEF where CUSTOMERINVLINETYPETAXDEF_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(CustomerInvLineTypeTaxDef obj, long sysUserID) {
        // The timestamp is taken at call time, so every create and store overwrites TIMESTAMP with
        // the current moment and SYSTEMUSER_ID with the caller.
        return new Object[] {DbUtils.idOf(obj.getCustomer()),
                DbUtils.idOf(obj.getInvLineType()),
                obj.getTaxID(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, CustomerInvLineTypeTaxDef obj, long sysUserID) throws Exception {
        // The ID comes from getTableNextID before the insert; it is bound first and written to the
        // object only after executeUpdate returns.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERINVLINETYPETAXDEF");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Offset by 2 because parameter 1 is the ID: values[0], the customer ID, goes to
            // parameter 2, and values[4], the timestamp, goes to parameter 6.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerInvLineTypeTaxDef obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // The ID follows the five values at parameter 6, which is the placeholder in the where
        // clause.
        stmt.setLong(values.length + 1, obj.getID());
        // If no row was updated, the ID is not in the table; this is raised as an SQLException
        // rather than passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerInvLineTypeTaxDef obj) throws Exception {
        ResultSet rs = null;
        try {
            // Expects stmt prepared from LOAD, whose only parameter is the ID; a missing row
            // throws instead of leaving the object unchanged.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, CustomerInvLineTypeTaxDef obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long customerID = rs.getLong(2);
        // getLong returns 0 for SQL NULL, so a NULL and a stored 0 both leave the customer null;
        // any other value sets a new Customer built from the ID.
        obj.setCustomer(customerID == 0 ? null : new Customer(customerID));
        long invLineTypeID = rs.getLong(3);
        obj.setInvLineType(invLineTypeID == 0 ? null : new InvoiceLineType(invLineTypeID));
        // A NULL TAX_ID comes back as 0, like a stored 0.
        obj.setTaxID(rs.getLong(4));
        obj.setSystemUserID(rs.getLong(5));
        obj.setTimestamp(rs.getTimestamp(6));
    }

    @Override
    public List<CustomerInvLineTypeTaxDef> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or a null or empty where text, selects the whole table; otherwise "
        // where " is put before the criteria's text.
        String where = sc == null ? null : getSQLWhere(sc);
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CUSTOMERINVLINETYPETAXDEF for the clause (where, order by), bound to the criteria or to the values. */
    private List<CustomerInvLineTypeTaxDef> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<CustomerInvLineTypeTaxDef> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CUSTOMERINVLINETYPETAXDEF" + clause);
            if (sc != null) {
                // With criteria, doBindVariables fills the placeholders of its where text; without
                // criteria, the varargs are bound, which from getCollection is an empty array.
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerInvLineTypeTaxDef obj = new CustomerInvLineTypeTaxDef();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; if that call returns, the result set
            // and statement are still closed and the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public void removeCustomerInvLineTypeTaxDef(long customerID, long invLineTypeID) throws ServerArchipelException {
        // Deletes every row for the customer and invoice line type pair, whatever its tax, so more
        // than one row can go.
        DbUtils.update("delete from CUSTOMERINVLINETYPETAXDEF where CUSTOMER_ID = ? and INVLINETYPE_ID = ?", customerID, invLineTypeID);
    }
}
