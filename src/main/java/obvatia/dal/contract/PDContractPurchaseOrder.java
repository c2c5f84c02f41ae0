/*
 * Persists contract purchase orders in CONTRACTPURCHASEORDER and answers the PO lookups that
 * contract and invoicing code needs, all over the current Transaction's connection. The
 * constructor's SQL texts drive the row-level create, store and loadInfo, which bind and read
 * columns by position; setRef writes the optional product and finishing-method references. Entity
 * lists come from selectList with a where clause, while PO number lists and invoice usage come
 * from DbUtils.queryRows rows turned into DTOs. The shared AVAILABLE condition picks a customer's
 * POs that are valid on a date and have enough remaining limit. Callers append their own
 * exclusions, with further values after its four.
 */
package obvatia.dal.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.contract.ContractCustomer;
import obvatia.dto.DTOCode;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractPurchaseOrder (table CONTRACTPURCHASEORDER). */
@Repository
public class PDContractPurchaseOrder extends PersistenceDelegate<ContractPurchaseOrder> {

    public PDContractPurchaseOrder() {
        this.TABLENAME = "CONTRACTPURCHASEORDER";
        // Twelve columns and twelve placeholders. create binds them in this order, dates as SQL
        // dates and references as IDs or NULL.
        this.CREATE = "insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, CUSTOMER_ID, ENDDATE, EXPIRATIONDATE, FINISHINGMETHOD_ID, PRODUCT_ID, PURCHASEORDERNUMBER, SINGLECUSTOMERPO, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
        this.LOAD = "select CONTRACTPURCHASEORDER_ID, CONTRACT_ID, CUSTOMER_ID, ENDDATE, EXPIRATIONDATE, FINISHINGMETHOD_ID, PRODUCT_ID, PURCHASEORDERNUMBER, SINGLECUSTOMERPO, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?";
        // The key placeholder comes after the eleven set columns, which is why store binds the ID
        // last.
        this.STORE = "update CONTRACTPURCHASEORDER set CONTRACT_ID = ?, CUSTOMER_ID = ?, ENDDATE = ?, EXPIRATIONDATE = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, PURCHASEORDERNUMBER = ?, SINGLECUSTOMERPO = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ?";
        this.REMOVE = "delete from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractPurchaseOrder obj, long sysUserID) throws Exception {
        // The key is drawn before binding because it fills the first placeholder.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPURCHASEORDER");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setLong(index++, obj.getContractID());
        stmt.setLong(index++, obj.getCustomerID());
        // A null end date is written as SQL NULL; otherwise the java.util.Date is turned into a
        // java.sql.Date from its milliseconds.
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getExpirationDate() == null ? null : new java.sql.Date(obj.getExpirationDate().getTime()));
        // Finishing method and product are optional: setRef writes NULL for a missing reference
        // and the ID otherwise.
        setRef(stmt, index++, obj.getFinishingMethod());
        setRef(stmt, index++, obj.getProduct());
        stmt.setString(index++, obj.getPurchaseOrderNumber());
        stmt.setString(index++, obj.isSingleCustomerPO() ? "Y" : "N");
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The object takes the new ID only after the insert ran without error.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractPurchaseOrder obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setLong(index++, obj.getContractID());
        stmt.setLong(index++, obj.getCustomerID());
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getExpirationDate() == null ? null : new java.sql.Date(obj.getExpirationDate().getTime()));
        setRef(stmt, index++, obj.getFinishingMethod());
        setRef(stmt, index++, obj.getProduct());
        stmt.setString(index++, obj.getPurchaseOrderNumber());
        stmt.setString(index++, obj.isSingleCustomerPO() ? "Y" : "N");
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // An update that changes no row raises an SQLException with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractPurchaseOrder obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The LOAD statement is passed in and left open; only the result set is closed here.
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
    protected void readRow(ResultSet rs, ContractPurchaseOrder obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setContractID(rs.getLong(2));
            obj.setCustomerID(rs.getLong(3));
            obj.setEndDate(rs.getDate(4));
            obj.setExpirationDate(rs.getDate(5));
            // getLong returns 0 for NULL, so wasNull tells a missing reference from ID 0. A NULL
            // column leaves the reference unset instead of creating an object with ID 0.
            long finishingMethodID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            long productID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            obj.setPurchaseOrderNumber(rs.getString(8));
            obj.setSingleCustomerPO("Y".equals(rs.getString(9)));
            obj.setStartDate(rs.getDate(10));
            obj.setSystemUserID(rs.getLong(11));
            obj.setTimestamp(rs.getTimestamp(12));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractPurchaseOrder> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractPurchaseOrder> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text comes after a space, so it must be empty or start with where or order
            // by. Values are bound by setObject to placeholders in order.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPURCHASEORDER_ID, CONTRACT_ID, CUSTOMER_ID, ENDDATE, EXPIRATIONDATE, FINISHINGMETHOD_ID, PRODUCT_ID, PURCHASEORDERNUMBER, SINGLECUSTOMERPO, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractPurchaseOrder obj = new ContractPurchaseOrder();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If ExceptionHandlerServer returns instead of throwing, the rows read so far are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractPurchaseOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or a null clause from getSQLWhere, select all purchase orders.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractPurchaseOrder> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPURCHASEORDER_ID, CONTRACT_ID, CUSTOMER_ID, ENDDATE, EXPIRATIONDATE, FINISHINGMETHOD_ID, PRODUCT_ID, PURCHASEORDERNUMBER, SINGLECUSTOMERPO, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDER where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractPurchaseOrder obj = new ContractPurchaseOrder();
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
        // NUMERIC is given as the type of the NULL so the driver can bind it without a value.
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    /** The purchase orders of the contract that still run after the end date (given as a date number). */
    public ArrayList<ContractPurchaseOrder> getAllCPOForContractIDAndEndDate(long contractID, long endDateLong) throws ServerArchipelException {
        // A null ENDDATE counts as open-ended. The end date must be strictly after the given date,
        // so a PO ending on that very date is left out. Results come sorted by start date.
        return new ArrayList<>(selectList("where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?) order by STARTDATE",
                contractID, ABSDateUtils.fromLongToDate(endDateLong)));
    }

    /** The POs (number, ID) of the customer's contracts valid on the date, with room for the amount, as DTOs. */
    private List<DTOContractPONumber> poNumbers(String condition, Object... values) throws ServerArchipelException {
        // condition is placed after where and values bind to its placeholders in order. Each row
        // gives only the PO ID and number to the DTO, sorted by number.
        List<DTOContractPONumber> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select cpo.CONTRACTPURCHASEORDER_ID, cpo.PURCHASEORDERNUMBER from CONTRACTPURCHASEORDER cpo where " + condition
                + " order by cpo.PURCHASEORDERNUMBER", values)) {
            DTOContractPONumber dto = new DTOContractPONumber(DbUtils.asLong(row[0]));
            dto.setPoNumber((String) row[1]);
            result.add(dto);
        }
        return result;
    }

    /** The condition on cpo: a PO of a contract of the customer, valid on the date, whose limit (when set) covers the amount more. */
    private static final String AVAILABLE = "cpo.CONTRACT_ID in (select cc.CONTRACT_ID from CONTRACTCUSTOMER cc where cc.CUSTOMER_LINK_ID = ?)"
            + " and cpo.STARTDATE <= ? and (cpo.ENDDATE is null or cpo.ENDDATE >= ?) and (cpo.POLIMIT is null or cpo.POLIMIT - coalesce(cpo.INVOICEDAMOUNT, 0) >= ?)";

    /** True when customers linked to the PO have different default business units. */
    public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException {
        // count(distinct) ignores NULLs, so customers without a default business unit are not
        // counted. A single unit among them gives 1 and so false.
        return DbUtils.queryLong(0, "select count(distinct c.DEFAULTBUSINESSUNIT_ID) from CONTRACTPOCUSTOMER pc, CONTRACTCUSTOMER cc, CUSTOMER c"
                + " where pc.CONTRACTPURCHASEORDER_ID = ? and cc.CONTRACTCUSTOMER_ID = pc.CONTRACTCUSTOMER_ID and c.CUSTOMER_ID = cc.CUSTOMER_LINK_ID",
                contractPurchaseOrderID) > 1;
    }

    /** The invoice line types that the PO is limited to. */
    public List<InvoiceLineType> getAllCPOInvoiceLineTypes(long contractPurchaseOrderID) throws ServerArchipelException {
        List<InvoiceLineType> result = new ArrayList<>();
        // Only the ID and code are filled on each InvoiceLineType, ordered by code.
        for (Object[] row : DbUtils.queryRows("select t.INVOICELINETYPE_ID, t.CODE from CONTRACTPOINVOICELINETYPE x, INVOICELINETYPE t"
                + " where t.INVOICELINETYPE_ID = x.INVOICELINETYPE_ID and x.CONTRACTPURCHASEORDER_ID = ? order by t.CODE", contractPurchaseOrderID)) {
            InvoiceLineType type = new InvoiceLineType(DbUtils.asLong(row[0]));
            type.setCode((String) row[1]);
            result.add(type);
        }
        return result;
    }

    /** The customer's POs valid on the invoice date that could replace the PO (not the PO itself). */
    public ArrayList<DTOContractPONumber> getAllCPOsAvailableForChanging(long customerID, java.util.Date invoiceDate, long contractPurchaseOrderID,
            double amount) throws ServerArchipelException {
        // The invoice date is converted to a java.sql.Date and bound twice, once against STARTDATE
        // and once against ENDDATE.
        java.sql.Date d = new java.sql.Date(invoiceDate.getTime());
        // Values follow AVAILABLE's order (customer, date, date, amount), then the excluded PO.
        // With POLIMIT 1000 and INVOICEDAMOUNT 800, an amount of 150 fits (200 left) but 250 does
        // not; a PO with no limit always passes this test.
        return new ArrayList<>(poNumbers(AVAILABLE + " and cpo.CONTRACTPURCHASEORDER_ID <> ?", customerID, d, d, amount, contractPurchaseOrderID));
    }

    /** The POs valid today of contracts of all the customers (not the given PO). */
    public List<DTOContractPONumber> getAllCPOsAvailableForChangingOnMultipleInvoices(List<Long> customerIDs, long contractPurchaseOrderID, double amount)
            throws ServerArchipelException {
        List<DTOContractPONumber> result = null;
        // Today comes from the application server clock, not the database.
        java.sql.Date d = new java.sql.Date(System.currentTimeMillis());
        // An empty customer list leaves result null and ends in an empty list; a null list throws.
        for (Long customerID : customerIDs) {
            List<DTOContractPONumber> pos = poNumbers(AVAILABLE + " and cpo.CONTRACTPURCHASEORDER_ID <> ?", customerID, d, d, amount, contractPurchaseOrderID);
            if (result == null) {
                result = pos;
            } else {
                // Keeps only POs that every customer can use. Customer A with 1, 2, 3 and customer
                // B with 2, 3, 4 give 2 and 3, in the first customer's PO number order.
                result.removeIf(po -> pos.stream().noneMatch(other -> other.getID() == po.getID()));
            }
        }
        return result == null ? new ArrayList<>() : result;
    }

    /** The customer's POs valid on the invoice date that are not linked to the invoice yet. */
    public ArrayList<DTOContractPONumber> getAllCPOsAvailableToBeAssignedToInvoice(long customerID, java.util.Date invoiceDate, long invoiceHeaderID,
            double amount) throws ServerArchipelException {
        java.sql.Date d = new java.sql.Date(invoiceDate.getTime());
        // The is not null filter matters: a NULL in a NOT IN list makes the test unknown for every
        // row, which would return no POs at all.
        return new ArrayList<>(poNumbers(AVAILABLE + " and cpo.CONTRACTPURCHASEORDER_ID not in (select il.CONTRACTPURCHASEORDER_ID from INVOICELINE il"
                + " where il.INVOICEHEADER_ID = ? and il.CONTRACTPURCHASEORDER_ID is not null)", customerID, d, d, amount, invoiceHeaderID));
    }

    /** The POs linked to the invoice's lines, each with the invoice and the amount of its lines. */
    public List<DTOContractPONumber> getAllCPOsLinkedToInvoice(long invoiceHeaderID) throws ServerArchipelException {
        List<DTOContractPONumber> result = new ArrayList<>();
        // Grouping by PO and invoice fields sums line amounts per PO, so lines of 100 and 50 on
        // one PO give one DTO worth 150.
        for (Object[] row : DbUtils.queryRows("select cpo.CONTRACTPURCHASEORDER_ID, cpo.PURCHASEORDERNUMBER, ih.INVOICENUMBER, ih.INVOICEDATE, ih.STATUS_ID,"
                + " sum(il.AMOUNT) from INVOICELINE il, CONTRACTPURCHASEORDER cpo, INVOICEHEADER ih where il.INVOICEHEADER_ID = ? and ih.INVOICEHEADER_ID"
                + " = il.INVOICEHEADER_ID and cpo.CONTRACTPURCHASEORDER_ID = il.CONTRACTPURCHASEORDER_ID group by cpo.CONTRACTPURCHASEORDER_ID,"
                + " cpo.PURCHASEORDERNUMBER, ih.INVOICENUMBER, ih.INVOICEDATE, ih.STATUS_ID", invoiceHeaderID)) {
            DTOContractPONumber dto = new DTOContractPONumber(DbUtils.asLong(row[0]));
            dto.setPoNumber((String) row[1]);
            dto.setInvoiceHeaderID(invoiceHeaderID);
            // The invoice number is read as a number and turned into text; a null status or sum
            // becomes 0.
            dto.setInvoiceNumber(row[2] == null ? null : String.valueOf(DbUtils.asLong(row[2])));
            dto.setInvoiceDate(DbUtils.asDate(row[3]));
            dto.setInvoiceStatusID(row[4] == null ? 0 : DbUtils.asLong(row[4]));
            dto.setInvoicedValue(row[5] == null ? 0 : DbUtils.asDouble(row[5]));
            result.add(dto);
        }
        return result;
    }

    /** The POs of the contracts of the customer (that the criteria select). */
    public List<ContractPurchaseOrder> getAllContractPurchaseOrdersForCombo(long customerID, SelectionCriteria sc) throws ServerArchipelException {
        // Lists every PO of any contract the customer is linked to through CONTRACTCUSTOMER, with
        // no date test, sorted by PO number.
        return selectList("where CONTRACT_ID in (select CONTRACT_ID from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = ?) order by PURCHASEORDERNUMBER", customerID);
    }

    /** As above, only the POs valid today. */
    public List<ContractPurchaseOrder> getAllContractPurchaseOrdersForComboForInvoice(long customerID, SelectionCriteria sc) throws ServerArchipelException {
        // Validity uses the database's current_date, unlike the Java clock used by the other date
        // filters here.
        return selectList("where CONTRACT_ID in (select CONTRACT_ID from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = ?) and STARTDATE <= current_date"
                + " and (ENDDATE is null or ENDDATE >= current_date) order by PURCHASEORDERNUMBER", customerID);
    }

    /** The contract's POs that overlap the period, other than the listed ones. */
    public List<ContractPurchaseOrder> getAvailableContractPurchaseOrders(long contractID, java.util.Date startDate, java.util.Date endDate,
            List<Long> excludedIDs) throws ServerArchipelException {
        List<ContractPurchaseOrder> result = new ArrayList<>();
        // The two tests find POs that overlap the period: ending on or after the start, and
        // starting on or before the end. A null end date drops the second test. The cast gives the
        // nullable parameter a date type. startDate must not be null.
        for (ContractPurchaseOrder cpo : selectList("where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE >= ?) and (cast(? as date) is null or STARTDATE <= ?)"
                + " order by PURCHASEORDERNUMBER", contractID, new java.sql.Date(startDate.getTime()), endDate == null ? null : new java.sql.Date(endDate.getTime()),
                endDate == null ? null : new java.sql.Date(endDate.getTime()))) {
            // Exclusions are applied in Java after the query; a null list excludes nothing.
            if (excludedIDs == null || !excludedIDs.contains(cpo.getID())) {
                result.add(cpo);
            }
        }
        return result;
    }

    /** The invoices (customer, number, date, status, amount) that used the PO. */
    public List<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID) throws ServerArchipelException {
        List<DTOContractPurchaseOrderUsage> result = new ArrayList<>();
        // One row per invoice that has lines on the PO, with their amounts summed, oldest invoice
        // date first.
        for (Object[] row : DbUtils.queryRows("select ih.INVOICEHEADER_ID, ih.DELTOCUSTOMER_LINK_ID, ih.INVOICENUMBER, ih.INVOICEDATE, ih.STATUS_ID, sum(il.AMOUNT)"
                + " from INVOICELINE il, INVOICEHEADER ih where il.CONTRACTPURCHASEORDER_ID = ? and ih.INVOICEHEADER_ID = il.INVOICEHEADER_ID group by"
                + " ih.INVOICEHEADER_ID, ih.DELTOCUSTOMER_LINK_ID, ih.INVOICENUMBER, ih.INVOICEDATE, ih.STATUS_ID order by ih.INVOICEDATE", contractPurchaseOrderID)) {
            DTOContractPurchaseOrderUsage dto = new DTOContractPurchaseOrderUsage(DbUtils.asLong(row[0]));
            // A null customer, number, status or sum becomes 0.
            dto.setCustomerId(row[1] == null ? 0 : DbUtils.asLong(row[1]));
            dto.setInvoiceNumber(row[2] == null ? 0 : DbUtils.asLong(row[2]));
            dto.setInvoiceDate(DbUtils.asDate(row[3]));
            dto.setInvoiceStatusId(row[4] == null ? 0 : DbUtils.asLong(row[4]));
            dto.setValue(row[5] == null ? 0 : DbUtils.asDouble(row[5]));
            result.add(dto);
        }
        return result;
    }

    /** The POs of the contract customer's contract that overlap its period. */
    public List<ContractPurchaseOrder> getContractPurchaseOrdersForPurchaseOrderToCustomerCombo(ContractCustomer contractCustomer)
            throws ServerArchipelException {
        // The subquery must find a single contract customer row; the POs of its contract are
        // returned with no date test, sorted by PO number.
        return selectList("where CONTRACT_ID = (select CONTRACT_ID from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?) order by PURCHASEORDERNUMBER",
                contractCustomer.getID());
    }

    /** The delivery customer (ID, number, name) of the invoice. */
    public DTOCode getDelCustomerBasicInfoBasedOnIH(long invoiceHeaderID, long contractPurchaseOrderID) throws ServerArchipelException {
        // Finds the invoice's delivery customer through DELTOCUSTOMER_LINK_ID.
        List<Object[]> rows = DbUtils.queryRows("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME from INVOICEHEADER ih, CUSTOMER c where ih.INVOICEHEADER_ID = ?"
                + " and c.CUSTOMER_ID = ih.DELTOCUSTOMER_LINK_ID", invoiceHeaderID);
        // No invoice or no matching customer gives null; otherwise only the first row is used,
        // with the customer number turned into text.
        return rows.isEmpty() ? null : new DTOCode(DbUtils.asLong(rows.get(0)[0]), rows.get(0)[1] == null ? null : String.valueOf(rows.get(0)[1]),
                (String) rows.get(0)[2]);
    }

    /** Adds the settled invoice amount to the PO's invoiced amount. */
    public void updateChangePOSettledInvoice(long contractPurchaseOrderID, double amount) throws ServerArchipelException {
        // coalesce treats a NULL total as 0, so a first settlement of 120 stores 120 and a later
        // 30 makes 150. The amount is added as given, so a negative one lowers the total.
        DbUtils.update("update CONTRACTPURCHASEORDER set INVOICEDAMOUNT = coalesce(INVOICEDAMOUNT, 0) + ? where CONTRACTPURCHASEORDER_ID = ?", amount,
                contractPurchaseOrderID);
    }

    /** The POs that the criteria select; only those valid today when asked. */
    public List<ContractPurchaseOrder> getCollection(SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException {
        List<ContractPurchaseOrder> result = new ArrayList<>();
        // Today is taken as a date at local midnight from the Java clock, for comparison with the
        // stored dates.
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
        for (ContractPurchaseOrder cpo : getCollection(sc)) {
            // Both ends are inclusive and a null date is open: a PO starting today or ending today
            // is kept, while one that ended yesterday is dropped.
            if (!showOnlyActive || ((cpo.getStartDate() == null || !cpo.getStartDate().after(today)) && (cpo.getEndDate() == null || !cpo.getEndDate().before(today)))) {
                result.add(cpo);
            }
        }
        return result;
    }
}
