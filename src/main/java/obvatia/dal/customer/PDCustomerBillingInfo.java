/*
 * Maps customer billing settings to and from the CUSTOMERBILLINGINFO table, with one row per
 * customer keyed by CUSTOMER_ID. The constructor fills the CREATE, LOAD, STORE and REMOVE
 * statements. create, store and loadInfo bind or read values in exactly those column orders, and
 * readRow is shared by the single load and by the list queries selectList and getCollection.
 * Yes/no flags are written as "Y"/"N", and references to payment terms and the pay-by customer are
 * written as ids or SQL NULL through setRef. The remaining methods run direct queries and updates
 * through DbUtils for pay-by customers, invoice delivery, contact person flags and payment terms.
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
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerBillingInfo (table CUSTOMERBILLINGINFO). */
@Repository
public class PDCustomerBillingInfo extends PersistenceDelegate<CustomerBillingInfo> {

    /**
     * The parameter order in create and store and the column positions in readRow depend on these
     * column lists, so a column added here must be added there in the same place; STORE and REMOVE
     * match on CUSTOMER_ID, not on CUSTOMERBILLINGINFO_ID.
     */
    public PDCustomerBillingInfo() {
        this.TABLENAME = "CUSTOMERBILLINGINFO";
        this.CREATE = "insert into CUSTOMERBILLINGINFO (CUSTOMERBILLINGINFO_ID, CUSTOMER_ID, ATTACHINVOICECOPIES, CONSOLIDATEDINVOICE, CREDITSQUEEZEPERC, PAYMENTTERMS_ID, PRINTINVOICE, SENDSTATEMENT, PAYBYCUSTOMER_LINK_ID, PAYBYCUSTOMER, SENDINVOICEBY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
        this.LOAD = "select CUSTOMER_ID, ATTACHINVOICECOPIES, CONSOLIDATEDINVOICE, CREDITSQUEEZEPERC, PAYMENTTERMS_ID, PRINTINVOICE, SENDSTATEMENT, PAYBYCUSTOMER_LINK_ID, PAYBYCUSTOMER, SENDINVOICEBY, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?";
        this.STORE = "update CUSTOMERBILLINGINFO set ATTACHINVOICECOPIES = ?, CONSOLIDATEDINVOICE = ?, CREDITSQUEEZEPERC = ?, PAYMENTTERMS_ID = ?, PRINTINVOICE = ?, SENDSTATEMENT = ?, PAYBYCUSTOMER_LINK_ID = ?, PAYBYCUSTOMER = ?, SENDINVOICEBY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
        this.REMOVE = "delete from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerBillingInfo obj, long sysUserID) throws Exception {
        // An ID above zero is reused; otherwise the next table id is taken. Both the key and
        // CUSTOMER_ID get this value, which is why LOAD, STORE and REMOVE can find the row by
        // CUSTOMER_ID using the object's ID.
        long id = obj.getID() > 0 ? obj.getID() : getTableNextID(Transaction.getConnection(), "CUSTOMERBILLINGINFO"); // the customer's ID
        int index = 1;
        stmt.setLong(index++, id);
        stmt.setLong(index++, id);
        
        // Flags are written as "Y"/"N", and readRow turns only "Y" back into true.
        stmt.setString(index++, obj.isAttachInvoiceCopies() ? "Y" : "N");
        stmt.setString(index++, obj.isConsolidatedInvoice() ? "Y" : "N");
        stmt.setDouble(index++, obj.getCreditSqueezePerc());
        // A missing PaymentTerms or pay-by Debtor is written as NULL, and readRow then leaves that
        // reference unset.
        setRef(stmt, index++, obj.getPaymentTerms());
        stmt.setInt(index++, obj.getPrintInvoice());
        stmt.setInt(index++, obj.getSendStatement());
        setRef(stmt, index++, obj.getPayByCustomer());
        stmt.setInt(index++, obj.getPayByCustomerType());
        stmt.setInt(index++, obj.getSendInvoiceBy());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server clock at insert time, not a value taken from the object.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The ID is set only after the insert has run, so a failed insert leaves an unset ID as it
        // was.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerBillingInfo obj, long sysUserID) throws Exception {
        // Parameters follow STORE: eleven column values, then the object's ID last for the
        // CUSTOMER_ID condition.
        int index = 1;
        
        stmt.setString(index++, obj.isAttachInvoiceCopies() ? "Y" : "N");
        stmt.setString(index++, obj.isConsolidatedInvoice() ? "Y" : "N");
        stmt.setDouble(index++, obj.getCreditSqueezePerc());
        setRef(stmt, index++, obj.getPaymentTerms());
        stmt.setInt(index++, obj.getPrintInvoice());
        stmt.setInt(index++, obj.getSendStatement());
        setRef(stmt, index++, obj.getPayByCustomer());
        stmt.setInt(index++, obj.getPayByCustomerType());
        stmt.setInt(index++, obj.getSendInvoiceBy());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No matching row means the billing info was never created, and an SQLException is raised
        // instead of inserting a row.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerBillingInfo obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        // The LOAD select is passed in; only the result set is closed here, and the statement
        // stays with the caller.
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An ID with no row ends in an SQLException, so the caller never gets back an object
            // that silently went unfilled.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerBillingInfo obj) throws SQLException {
            // Column 1 is CUSTOMER_ID, which equals the row's key, so the ID is restored from it;
            // every select that calls readRow must list the twelve LOAD columns in this order.
            obj.setID(rs.getLong(1));
            obj.setAttachInvoiceCopies("Y".equals(rs.getString(2)));
            obj.setConsolidatedInvoice("Y".equals(rs.getString(3)));
            obj.setCreditSqueezePerc(rs.getDouble(4));
            // getLong gives 0 for NULL, so wasNull decides; on NULL the setter is skipped and the
            // object keeps its earlier value.
            long paymentTermsID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setPaymentTerms(new PaymentTerms(paymentTermsID));
            }
            obj.setPrintInvoice(rs.getInt(6));
            obj.setSendStatement(rs.getInt(7));
            long payByCustomerID = rs.getLong(8);
            if (!rs.wasNull()) {
                obj.setPayByCustomer(new Debtor(payByCustomerID));
            }
            // Column 9 is PAYBYCUSTOMER, read as the pay-by customer type, and column 10 is
            // SENDINVOICEBY.
            obj.setPayByCustomerType(rs.getInt(9));
            obj.setSendInvoiceBy(rs.getInt(10));
            obj.setSystemUserID(rs.getLong(11));
            obj.setTimestamp(rs.getTimestamp(12));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerBillingInfo> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerBillingInfo> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after the table name as given, so it must bring its own
            // "where" keyword, and an empty string reads every row; values bind to the
            // placeholders in order, starting at 1.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID, ATTACHINVOICECOPIES, CONSOLIDATEDINVOICE, CREDITSQUEEZEPERC, PAYMENTTERMS_ID, PRINTINVOICE, SENDSTATEMENT, PAYBYCUSTOMER_LINK_ID, PAYBYCUSTOMER, SENDINVOICEBY, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGINFO " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerBillingInfo obj = new CustomerBillingInfo();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer.handle, and the finally block closes the
            // result set and statement in both outcomes.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerBillingInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, or criteria that give no where text, every billing info row is
        // returned through selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerBillingInfo> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID, ATTACHINVOICECOPIES, CONSOLIDATEDINVOICE, CREDITSQUEEZEPERC, PAYMENTTERMS_ID, PRINTINVOICE, SENDSTATEMENT, PAYBYCUSTOMER_LINK_ID, PAYBYCUSTOMER, SENDINVOICEBY, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGINFO where " + sqlWhere);
            // Binds the criteria values to the placeholders of the generated where text.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerBillingInfo obj = new CustomerBillingInfo();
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
            // NULL is sent with the NUMERIC type so the driver knows the column kind without a
            // value.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** Loads the minimal billing info (pay-by customer and consolidation) of the object. */
    public void loadMinimalInfo(CustomerBillingInfo info) throws ServerArchipelException {
        // Delegates to the base class loadInfo(info); no narrower column set is read in this
        // class.
        loadInfo(info);
    }

    public boolean existsCBIForCustomer(long customerID) throws ServerArchipelException {
        // Counts the customer's rows; any count above zero means billing info exists.
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", customerID) > 0;
    }

    public boolean existsCustomerWithStatementLayout(long statementLayoutID) throws ServerArchipelException {
        // True as soon as one billing info row refers to the statement layout.
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERBILLINGINFO where STATEMENTLAYOUT_ID = ?", statementLayoutID) > 0;
    }

    /**
     * The customers that can be chosen as pay-by customer: with sendPayByList those already paying for others, else the active customers;
     * of the business units with codes in the range, the customer itself left out.
     */
    public List<Customer> getAllPayByCustomersForComboPerBU(long customerID, boolean sendPayByList, String minBUCode, String maxBUCode)
            throws ServerArchipelException {
        List<Customer> result = new ArrayList<>();
        // In both modes only active customers of units in the code range are returned, ordered by
        // customer number, with the customer itself left out; with sendPayByList the list is
        // further limited to customers named as PAYBYCUSTOMER_LINK_ID in some billing info.
        for (Object[] row : DbUtils.queryRows("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME from CUSTOMER c, BUSINESSUNIT bu where c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID"
                + " and bu.CODE between ? and ? and c.CUSTOMER_ID <> ? and c.ACTIVE = 'Y'"
                + (sendPayByList ? " and c.CUSTOMER_ID in (select PAYBYCUSTOMER_LINK_ID from CUSTOMERBILLINGINFO)" : "") + " order by c.CUSTOMERNUMBER",
                minBUCode == null ? "" : minBUCode, maxBUCode == null ? "\uffff" : maxBUCode, customerID)) {
            // The columns are id, customer number and name, in the order of the select.
            result.add(new Customer(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), (String) row[2]));
        }
        return result;
    }

    /** The customer that pays for the customer (number and name), null when it pays itself; payByID > 0 is taken as it is. */
    public Customer getPayByCustomerMinimalInfo(long payByID, long customerID) throws ServerArchipelException {
        // Example: payByID 0 and customer 42, whose billing info links to 17, gives customer 17;
        // payByID 9 gives customer 9 without reading billing info.
        long id = payByID > 0 ? payByID : DbUtils.queryLong(-1, "select PAYBYCUSTOMER_LINK_ID from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", customerID);
        List<Object[]> rows = DbUtils.queryRows("select CUSTOMER_ID, CUSTOMERNUMBER, NAME from CUSTOMER where CUSTOMER_ID = ?", id);
        // Null is returned when no CUSTOMER row has the id.
        return rows.isEmpty() ? null : new Customer(DbUtils.asLong(rows.get(0)[0]), DbUtils.asLong(rows.get(0)[1]), (String) rows.get(0)[2]);
    }

    public int getSendInvoiceByFromCustomerID(long customerID) throws ServerArchipelException {
        // SENDINVOICEBY is narrowed from long to int.
        return (int) DbUtils.queryLong(0, "select SENDINVOICEBY from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", customerID);
    }

    public int getSendInvoiceByFromDebtorOfCustomer(long customerID) throws ServerArchipelException {
        // Reads the delivery setting from the billing info of the customer's DEBTOR_ID, not of the
        // customer itself.
        return (int) DbUtils.queryLong(0, "select SENDINVOICEBY from CUSTOMERBILLINGINFO where CUSTOMER_ID = (select DEBTOR_ID from CUSTOMER where CUSTOMER_ID = ?)",
                customerID);
    }

    /** Marks the customer's contact persons that receive the invoices and the statements (and unmarks the others). */
    public void updateCustomerContactPersons(long customerID, List<ContactPerson> invoiceContacts, List<ContactPerson> statementContacts)
            throws ServerArchipelException {
        // Each call clears and resets only its own column, so invoice and statement marks are
        // independent and one person may carry both.
        markContacts(customerID, "INVOICECONTACTPERSON", invoiceContacts);
        markContacts(customerID, "STATEMENTCONTACTPERSON", statementContacts);
    }

    private void markContacts(long customerID, String column, List<ContactPerson> contacts) throws ServerArchipelException {
        // All of the customer's contacts are reset to 'N' first, so anyone missing from the list
        // ends up unmarked, and a null list leaves everyone unmarked; the column name is
        // concatenated into the SQL and only the two fixed names above reach it.
        DbUtils.update("update CONTACTPERSON set " + column + " = 'N' where CUSTOMER_ID = ?", customerID);
        for (ContactPerson cp : contacts == null ? new ArrayList<ContactPerson>() : contacts) {
            // The CUSTOMER_ID condition stops a listed contact of another customer from being
            // marked; a person listed twice is simply marked twice.
            DbUtils.update("update CONTACTPERSON set " + column + " = 'Y' where CONTACTPERSON_ID = ? and CUSTOMER_ID = ?", cp.getID(), customerID);
        }
    }

    /** The customer's payments are no longer generated automatically (credit card charge schedule removed). */
    public void updateGeneratePaymentToManual(long customerID) throws ServerArchipelException {
        // Only the GENERATEPAYMENT flag changes; the other billing columns, SYSTEMUSER_ID and
        // TIMESTAMP keep their values.
        DbUtils.update("update CUSTOMERBILLINGINFO set GENERATEPAYMENT = 'N' where CUSTOMER_ID = ?", customerID);
    }

    /** Gives the customers paid by the customer its payment terms. */
    public void updatePaymentTermForTheCustomerPaidBy(long payByCustomerID, long paymentTermsID) throws ServerArchipelException {
        // Every billing info that links to the payer gets the terms, except the payer's own row,
        // which the CUSTOMER_ID condition skips. Example: payer 5 with rows 5, 8 and 9 all linking
        // to 5 updates only 8 and 9.
        DbUtils.update("update CUSTOMERBILLINGINFO set PAYMENTTERMS_ID = ? where PAYBYCUSTOMER_LINK_ID = ? and CUSTOMER_ID <> ?", paymentTermsID, payByCustomerID,
                payByCustomerID);
    }
}
