/*
 * Maps CustomerDownPayment objects to rows of the CUSTOMERDOWNPAYMENT table through JDBC, with
 * insert, update, single-row load, delete, list queries and two count checks. The constructor
 * builds the SQL strings, and create, store and loadInfo fill the statements they are given, so
 * the column order in those strings, the binding order in create and store and the column
 * positions in readRow must all match. List queries build their own statements on the connection
 * from Transaction, and each row goes through readRow. References to other objects are written as
 * their IDs and read back as objects that carry only an ID.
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
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerDownPayment (table CUSTOMERDOWNPAYMENT). */
@Repository
public class PDCustomerDownPayment extends PersistenceDelegate<CustomerDownPayment> {

    /**
     * CREATE, LOAD and STORE list the same twenty columns in the same order, and STORE moves
     * CUSTOMERDOWNPAYMENT_ID to the end for its where clause. The count passed to getParams
     * matches the twenty insert columns.
     */
    public PDCustomerDownPayment() {
        this.TABLENAME = "CUSTOMERDOWNPAYMENT";
        this.CREATE = "insert into CUSTOMERDOWNPAYMENT (CUSTOMERDOWNPAYMENT_ID, ALREADYPAID, APPROVALTIMESTAMP, APPROVEDBYSYSTEMUSERID, COUNTDATE, CREATIONSYSTEMUSERID, CREDITCARDTRANSACTION_ID, CUSTOMER_ID, DEBTOR_ID, DISTRIBUTIONPOINT_ID, DOCUMENTTYPE, INVLINETYPE, INVOICEFREQUENCY_ID, INVOICELINE_ID, INVOICELINETYPE_ID, PLANT_ID, TAX, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(20) + ")";
        this.LOAD = "select CUSTOMERDOWNPAYMENT_ID, ALREADYPAID, APPROVALTIMESTAMP, APPROVEDBYSYSTEMUSERID, COUNTDATE, CREATIONSYSTEMUSERID, CREDITCARDTRANSACTION_ID, CUSTOMER_ID, DEBTOR_ID, DISTRIBUTIONPOINT_ID, DOCUMENTTYPE, INVLINETYPE, INVOICEFREQUENCY_ID, INVOICELINE_ID, INVOICELINETYPE_ID, PLANT_ID, TAX, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID = ?";
        this.STORE = "update CUSTOMERDOWNPAYMENT set ALREADYPAID = ?, APPROVALTIMESTAMP = ?, APPROVEDBYSYSTEMUSERID = ?, COUNTDATE = ?, CREATIONSYSTEMUSERID = ?, CREDITCARDTRANSACTION_ID = ?, CUSTOMER_ID = ?, DEBTOR_ID = ?, DISTRIBUTIONPOINT_ID = ?, DOCUMENTTYPE = ?, INVLINETYPE = ?, INVOICEFREQUENCY_ID = ?, INVOICELINE_ID = ?, INVOICELINETYPE_ID = ?, PLANT_ID = ?, TAX = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERDOWNPAYMENT_ID = ?";
        this.REMOVE = "delete from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerDownPayment obj, long sysUserID) throws Exception {
        // The new key comes from getTableNextID on the transaction's connection before the insert
        // runs, and it is bound as the first value.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERDOWNPAYMENT");
        int index = 1;
        stmt.setLong(index++, id);
        
        // The boolean is stored as "Y" or "N". readRow maps only "Y" back to true, so any other
        // stored value, NULL included, reads as false.
        stmt.setString(index++, obj.getAlreadyPaid() ? "Y" : "N");
        stmt.setTimestamp(index++, obj.getApprovalTimestamp());
        // Primitive getters are bound with setLong or setInt, so these columns always get a number
        // and never NULL.
        stmt.setLong(index++, obj.getApprovedBySystemUserID());
        // A null count date is bound as NULL. Otherwise its millisecond value is wrapped in a
        // java.sql.Date.
        stmt.setDate(index++, obj.getCountDate() == null ? null : new java.sql.Date(obj.getCountDate().getTime()));
        stmt.setLong(index++, obj.getCreationSystemUserID());
        // setRef binds the referenced object's ID, or a NUMERIC NULL when there is no reference.
        setRef(stmt, index++, obj.getCreditCardTransaction());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getDebtor());
        setRef(stmt, index++, obj.getDistributionPoint());
        stmt.setInt(index++, obj.getDocumentType());
        stmt.setInt(index++, obj.getInvLineType());
        setRef(stmt, index++, obj.getInvoiceFrequency());
        setRef(stmt, index++, obj.getInvoiceLine());
        setRef(stmt, index++, obj.getInvoiceLineType());
        setRef(stmt, index++, obj.getPlant());
        stmt.setString(index++, obj.getTax());
        setRef(stmt, index++, obj.getTurnoverGroup());
        // The audit columns take the sysUserID argument and the current local time, not the
        // object's own systemUserID or timestamp.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The object gets its new ID only after execute returns, so if the insert fails it keeps
        // its previous ID.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerDownPayment obj, long sysUserID) throws Exception {
        // The values are bound in the same order as in create, but without the leading key. The
        // object's ID is bound last, as the twentieth value, for the where clause.
        int index = 1;
        
        stmt.setString(index++, obj.getAlreadyPaid() ? "Y" : "N");
        stmt.setTimestamp(index++, obj.getApprovalTimestamp());
        stmt.setLong(index++, obj.getApprovedBySystemUserID());
        stmt.setDate(index++, obj.getCountDate() == null ? null : new java.sql.Date(obj.getCountDate().getTime()));
        stmt.setLong(index++, obj.getCreationSystemUserID());
        setRef(stmt, index++, obj.getCreditCardTransaction());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getDebtor());
        setRef(stmt, index++, obj.getDistributionPoint());
        stmt.setInt(index++, obj.getDocumentType());
        stmt.setInt(index++, obj.getInvLineType());
        setRef(stmt, index++, obj.getInvoiceFrequency());
        setRef(stmt, index++, obj.getInvoiceLine());
        setRef(stmt, index++, obj.getInvoiceLineType());
        setRef(stmt, index++, obj.getPlant());
        stmt.setString(index++, obj.getTax());
        setRef(stmt, index++, obj.getTurnoverGroup());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // If no row matched the ID, an SQLException is thrown instead of returning quietly. This
        // makes storing a deleted or never-created record fail.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerDownPayment obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        // Only the result set is closed here. The statement belongs to the caller.
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is signalled with an SQLException, and the object is left
                // unfilled.
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerDownPayment obj) throws SQLException {
            // Columns are read by position, so this order must match the LOAD string and both list
            // selects.
            obj.setID(rs.getLong(1));
            obj.setAlreadyPaid("Y".equals(rs.getString(2)));
            obj.setApprovalTimestamp(rs.getTimestamp(3));
            obj.setApprovedBySystemUserID(rs.getLong(4));
            obj.setCountDate(rs.getDate(5));
            obj.setCreationSystemUserID(rs.getLong(6));
            // getLong returns 0 for SQL NULL, so wasNull tells NULL apart from a real ID. On NULL
            // the setter is not called and the object's reference field is left as it was.
            long creditCardTransactionID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setCreditCardTransaction(new CreditCardTransaction(creditCardTransactionID));
            }
            long customerID = rs.getLong(8);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            long debtorID = rs.getLong(9);
            if (!rs.wasNull()) {
                obj.setDebtor(new Debtor(debtorID));
            }
            long distributionPointID = rs.getLong(10);
            if (!rs.wasNull()) {
                obj.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            // These int columns are read without a NULL check, so a NULL reads as 0.
            obj.setDocumentType(rs.getInt(11));
            obj.setInvLineType(rs.getInt(12));
            long invoiceFrequencyID = rs.getLong(13);
            if (!rs.wasNull()) {
                obj.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
            }
            long invoiceLineID = rs.getLong(14);
            if (!rs.wasNull()) {
                obj.setInvoiceLine(new InvoiceLine(invoiceLineID));
            }
            long invoiceLineTypeID = rs.getLong(15);
            if (!rs.wasNull()) {
                obj.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
            }
            long plantID = rs.getLong(16);
            if (!rs.wasNull()) {
                obj.setPlant(new Plant(plantID));
            }
            obj.setTax(rs.getString(17));
            long turnoverGroupID = rs.getLong(18);
            if (!rs.wasNull()) {
                obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
            }
            obj.setSystemUserID(rs.getLong(19));
            obj.setTimestamp(rs.getTimestamp(20));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerDownPayment> selectList(String where, Object... values) throws ServerArchipelException {
        // The where text is appended directly after the table name, so it must be empty or start
        // with "where". The values fill its placeholders in order through setObject. Any failure
        // goes to ExceptionHandlerServer.handle. If that returns, the rows read before the failure
        // are returned.
        List<CustomerDownPayment> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERDOWNPAYMENT_ID, ALREADYPAID, APPROVALTIMESTAMP, APPROVEDBYSYSTEMUSERID, COUNTDATE, CREATIONSYSTEMUSERID, CREDITCARDTRANSACTION_ID, CUSTOMER_ID, DEBTOR_ID, DISTRIBUTIONPOINT_ID, DOCUMENTTYPE, INVLINETYPE, INVOICEFREQUENCY_ID, INVOICELINE_ID, INVOICELINETYPE_ID, PLANT_ID, TAX, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerDownPayment obj = new CustomerDownPayment();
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

    public List<CustomerDownPayment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, or criteria that give no where clause, every row of the table is
        // returned.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerDownPayment> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERDOWNPAYMENT_ID, ALREADYPAID, APPROVALTIMESTAMP, APPROVEDBYSYSTEMUSERID, COUNTDATE, CREATIONSYSTEMUSERID, CREDITCARDTRANSACTION_ID, CUSTOMER_ID, DEBTOR_ID, DISTRIBUTIONPOINT_ID, DOCUMENTTYPE, INVLINETYPE, INVOICEFREQUENCY_ID, INVOICELINE_ID, INVOICELINETYPE_ID, PLANT_ID, TAX, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENT where " + sqlWhere);
            // doBindVariables fills the placeholders that getSQLWhere put into sqlWhere.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerDownPayment obj = new CustomerDownPayment();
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
        // A NULL reference is bound with the NUMERIC SQL type, so the column stores NULL rather
        // than 0.
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** True when another down payment of the customer (and cost center, when > 0) overlaps the period. */
    public boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long costCenterID, java.util.Date startDate, java.util.Date endDate)
            throws ServerArchipelException {
        // A row overlaps when it has a different ID, belongs to the same customer, matches
        // costCenterID when that is above 0, starts no later than the new end, and has no end or
        // ends no earlier than the new start. A null end skips the start test through the cast
        // check. For example, with an existing row that starts on day 10 and has no end, a new
        // period from day 5 to day 8 fails 10 <= 8 and does not overlap, but a new period from day
        // 5 to day 12 does. The end date and costCenterID are each bound twice, once per
        // placeholder that uses them.
        java.sql.Date end = endDate == null ? null : new java.sql.Date(endDate.getTime());
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID <> ? and CUSTOMER_ID = ? and (? <= 0 or COSTCENTER_ID = ?)"
                + " and (cast(? as date) is null or STARTDATE <= ?) and (ENDDATE is null or ENDDATE >= ?)", customerDownPaymentID, customerID, costCenterID, costCenterID,
                end, end, new java.sql.Date(startDate.getTime())) > 0;
    }

    /** True when another down payment of the customer has other payment terms. */
    public boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException {
        // Rows of the same customer are counted, excluding this one, when their PAYMENTTERMS_ID
        // differs from the given value. Under SQL comparison rules, rows whose PAYMENTTERMS_ID is
        // NULL never count.
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID <> ? and CUSTOMER_ID = ? and PAYMENTTERMS_ID <> ?",
                customerDownPaymentID, customerID, paymentTermsID) > 0;
    }
}
