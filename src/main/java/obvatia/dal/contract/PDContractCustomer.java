/*
 * Maps CONTRACTCUSTOMER rows, each linking a customer to a contract over a start, end and install
 * date, and runs the queries that contract screens need on them. The CRUD statements share one
 * column order, which create, store and readRow follow by index. selectList and getCollection turn
 * select results into ContractCustomer objects through readRow. The helpers queryLong, queryLongs
 * and execUpdate bind varargs in order on the transaction's connection. Most finders build their
 * filter from ACTIVE_ON, which keeps only the rows whose period contains a given day.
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
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.dto.DTOCode;
import obvatia.util.ABSDateUtils;
import obvatia.bl.customer.Customer;
import obvatia.bl.contract.ContractCustomerDTO;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.invgen.ContractCustomerInstallDateDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractCustomer (table CONTRACTCUSTOMER). */
@Repository
public class PDContractCustomer extends PersistenceDelegate<ContractCustomer> {

    public PDContractCustomer() {
        this.TABLENAME = "CONTRACTCUSTOMER";
        // Eight placeholders in column order. TIMESTAMP is one of them, so both create and store
        // bind it from the application clock.
        this.CREATE = "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE, INSTALLDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE, INSTALLDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?";
        // The row ID is the last placeholder, after the seven values, so store binds it at index
        // 8.
        this.STORE = "update CONTRACTCUSTOMER set CONTRACT_ID = ?, CUSTOMER_LINK_ID = ?, ENDDATE = ?, INSTALLDATE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?";
        this.REMOVE = "delete from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractCustomer obj, long sysUserID) throws Exception {
        // The new ID is drawn before anything is bound and goes into placeholder 1.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
        int index = 1;
        stmt.setLong(index++, id);
        
        // setRef binds SQL NULL for a missing contract or customer instead of failing on a null
        // object.
        setRef(stmt, index++, obj.getContract());
        setRef(stmt, index++, obj.getCustomer());
        // Each date is converted through its millisecond value into a java.sql.Date, and a null
        // date binds SQL null. The same conversion is repeated in store.
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getInstallDate() == null ? null : new java.sql.Date(obj.getInstallDate().getTime()));
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setLong(index++, sysUserID);
        // index has reached 8 here, so the last placeholder gets the current time.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The object takes its ID only after the insert has executed.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractCustomer obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getContract());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getInstallDate() == null ? null : new java.sql.Date(obj.getInstallDate().getTime()));
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The seven values took indexes 1 to 7, so the ID goes to 8, the placeholder of the where
        // clause.
        stmt.setLong(index, obj.getID());
        // Zero rows updated means the row is no longer there; this is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractCustomer obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // No row for the ID is raised as an SQLException rather than returning an empty
            // object.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ContractCustomer obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long contractID = rs.getLong(2);
            // wasNull tells a stored NULL apart from a real value. On NULL the contract field is
            // left as it was, not set to null; the customer below follows the same rule.
            if (!rs.wasNull()) {
                obj.setContract(new Contract(contractID));
            }
            long customerID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setEndDate(rs.getDate(4));
            obj.setInstallDate(rs.getDate(5));
            obj.setStartDate(rs.getDate(6));
            // getLong turns a null SYSTEMUSER_ID into 0.
            obj.setSystemUserID(rs.getLong(7));
            obj.setTimestamp(rs.getTimestamp(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractCustomer> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The caller's text is appended after a space and must bring its own where keyword, as
            // every finder here does. An empty string selects the whole table.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE, INSTALLDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMER " + where);
            // Values are bound by position with setObject, so their count and order must match the
            // placeholders in where.
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractCustomer obj = new ContractCustomer();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle. If handle does not throw, the objects
            // read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria whose getSQLWhere gives null, mean no filter.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            // The unfiltered case reuses selectList with an empty clause, which returns every row.
            return selectList("");
        }
        List<ContractCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE, INSTALLDATE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMER where " + sqlWhere);
            // The criteria bind their own variables, matching the placeholders that getSQLWhere
            // wrote into the clause.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractCustomer obj = new ContractCustomer();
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
            // A missing reference is bound as a NUMERIC null, the type of the ID columns.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** Sets the end date of the customer's contract. */
    public void updateEndDateOnCustContract(ContractCustomer contractCustomer) throws ServerArchipelException {
        // Only ENDDATE changes, and its value comes from getEndDateCustomerContract rather than
        // getEndDate. The user and timestamp columns are left as they are.
        execUpdate("update CONTRACTCUSTOMER set ENDDATE = ? where CONTRACTCUSTOMER_ID = ?",
                contractCustomer.getEndDateCustomerContract() == null ? null : new java.sql.Date(contractCustomer.getEndDateCustomerContract().getTime()),
                contractCustomer.getID());
    }

    /** The id of the customer's link to the contract, -1 when the customer is not part of it. */
    public long getContractCustomerID(long customerID, long contractID) throws ServerArchipelException {
        // Goes through the local queryLong, so no match gives -1. If several rows match, the first
        // one the database returns is used, since there is no order by.
        return queryLong("select CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = ? and CONTRACT_ID = ?", customerID, contractID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // -1 marks an empty result. Callers that test for "> 0" treat both no row and a stored 0
        // as false.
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
                // Only the first column is read; getLong gives 0 for a NULL.
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If the handler returns instead of throwing, 0 is returned, the same count as an
            // update that changed no row.
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Both placeholders take the same day: the row started on or before it and ends on or after
     * it, with a null date meaning an open end. Example: a row starting five days before day D
     * with no end date is active on D, and so is a row ending exactly on D.
     */
    private static final String ACTIVE_ON = " (STARTDATE is null or STARTDATE <= ?) and (ENDDATE is null or ENDDATE >= ?)";

    /** The "in (?, ?, ...)" list of the values, or a list that matches nothing when there are none. */
    private static String in(List<Long> values) {
        // One placeholder is written per value. A null or empty list becomes "in (-1)", which
        // binds nothing, so callers add no values for it, as they do.
        return values == null || values.isEmpty() ? " in (-1)" : " in (" + getParams(values.size()) + ")";
    }

    public boolean existCustomersLinkedToContract(long contractID) throws ServerArchipelException {
        // "select 1" gives 1 when a row exists and -1 otherwise, so the test is true only when the
        // contract has at least one customer.
        return queryLong("select 1 from CONTRACTCUSTOMER where CONTRACT_ID = ?", contractID) > 0;
    }

    /** Whether one of the customers' membership of the contract ends today. */
    public boolean existsCustomerEndedToday(long contractID, List<Long> customerIDs) throws ServerArchipelException {
        // The values are bound in this order: contract, today, then every customer ID, matching
        // the placeholders as they appear in the SQL.
        List<Object> values = new ArrayList<>(List.of(contractID, java.sql.Date.valueOf(java.time.LocalDate.now())));
        values.addAll(customerIDs == null ? List.of() : customerIDs);
        // ENDDATE must equal today's date exactly; a null list makes the in clause match no
        // customer.
        return queryLong("select 1 from CONTRACTCUSTOMER where CONTRACT_ID = ? and ENDDATE = ? and CUSTOMER_LINK_ID" + in(customerIDs), values.toArray()) > 0;
    }

    /** The contract customers (IDs) of the list whose customer has one of the contract's special charges of the list. */
    public List<Long> filterContractCustmersHavingContractSpecialCharge(long contractID, List<Long> contractCustomerIDs, List<Long> specialChargeIDs)
            throws ServerArchipelException {
        // The values are bound in this order: contract, then the contract customer IDs, then the
        // special charge IDs, matching the order of the two in lists in the SQL.
        List<Object> values = new ArrayList<>(List.of(contractID));
        values.addAll(contractCustomerIDs == null ? List.of() : contractCustomerIDs);
        values.addAll(specialChargeIDs == null ? List.of() : specialChargeIDs);
        // The join finds special-charge rows of the same contract and customer. distinct keeps one
        // ID when a customer has several of the listed charges.
        return queryLongs("select distinct CC.CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER CC join CONTRACTSPECIALCHARGECUST S on S.CONTRACT_ID = CC.CONTRACT_ID "
                + "and S.CUSTOMER_ID = CC.CUSTOMER_LINK_ID where CC.CONTRACT_ID = ? and CC.CONTRACTCUSTOMER_ID" + in(contractCustomerIDs)
                + " and S.SPECIALCHARGE_ID" + in(specialChargeIDs), values.toArray());
    }

    /** The customer's contract customer active on the date, null when it has none. */
    public ContractCustomer getActiveContractCustomer(long customerID, java.sql.Date date) throws ServerArchipelException {
        // The date is bound twice for ACTIVE_ON. Sorting by start date descending makes the
        // latest-starting period win when several periods are active.
        List<ContractCustomer> list = selectList("where CUSTOMER_LINK_ID = ? and" + ACTIVE_ON + " order by STARTDATE desc", customerID, date, date);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The contract's customers active today (or all of them). */
    public List<ContractCustomer> getActiveContractCustomersForContractID(long contractID, boolean all) throws ServerArchipelException {
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
        // With all set, dates are ignored and every row of the contract is returned; otherwise
        // today fills both ACTIVE_ON placeholders.
        return all ? selectList("where CONTRACT_ID = ? order by CONTRACTCUSTOMER_ID", contractID)
                : selectList("where CONTRACT_ID = ? and" + ACTIVE_ON + " order by CONTRACTCUSTOMER_ID", contractID, today, today);
    }

    /** The contract's customers active today, with their customer's number and name. */
    public List<ContractCustomer> getAlInfoForActiveContractCustomersByContractID(long contractID) throws ServerArchipelException {
        List<ContractCustomer> list = getActiveContractCustomersForContractID(contractID, false);
        for (ContractCustomer contractCustomer : list) {
            // Runs one customer query per active row. The bare Customer is replaced by one that
            // carries the number and name; if no CUSTOMER row matches, the bare object stays.
            for (Object[] row : DbUtils.queryRows("select CUSTOMERNUMBER, NAME from CUSTOMER where CUSTOMER_ID = ?", contractCustomer.getCustomer().getID())) {
                contractCustomer.setCustomer(new Customer(contractCustomer.getCustomer().getID(), DbUtils.asLong(row[0]), (String) row[1]));
            }
        }
        return list;
    }

    /** The customer's contract customer of the contract, null when the customer is not under it. */
    public ContractCustomer getContractCustomer(long customerID, long contractID) throws ServerArchipelException {
        // When the customer has several periods under the contract, the latest-starting one is
        // returned.
        List<ContractCustomer> list = selectList("where CUSTOMER_LINK_ID = ? and CONTRACT_ID = ? order by STARTDATE desc", customerID, contractID);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The contract customers (IDs) of the contracts. */
    public List<Long> getContractCustomerIDsFromContractIDsList(List<Long> contractIDs) throws ServerArchipelException {
        // A null list binds an empty array and leaves "in (-1)", so the result is empty.
        return queryLongs("select CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER where CONTRACT_ID" + in(contractIDs) + " order by CONTRACTCUSTOMER_ID",
                contractIDs == null ? new Object[0] : contractIDs.toArray());
    }

    /** The contract's customers active today that do not have the contract's emblem template yet. */
    public List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractID, long contractEmbTempID) throws ServerArchipelException {
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
        // C finds the emblem template of the given CONTRACTEMBTEMP row. T checks whether this
        // row's contract and customer already have that template, and such customers are left out.
        // The values are bound as contract, today, today, then the CONTRACTEMBTEMP ID.
        return selectList("where CONTRACT_ID = ? and" + ACTIVE_ON + " and not exists (select 1 from CONTRACTEMBTEMP T join CONTRACTEMBTEMP C "
                + "on C.EMBLEMTEMPLATE_ID = T.EMBLEMTEMPLATE_ID where C.CONTRACTEMBTEMP_ID = ? and T.CONTRACT_ID = CONTRACTCUSTOMER.CONTRACT_ID "
                + "and T.CUSTOMER_ID = CONTRACTCUSTOMER.CUSTOMER_LINK_ID) order by CONTRACTCUSTOMER_ID", contractID, today, today, contractEmbTempID);
    }

    /** The contract's customers active today: all of them, or (adding) those that do not have the contract's special charge yet. */
    public List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(boolean selectedAll, long contractID, long specialChargeID)
            throws ServerArchipelException {
        if (selectedAll) {
            // With selectedAll, every active customer is returned, whether or not it already has
            // the charge.
            return getActiveContractCustomersForContractID(contractID, false);
        }
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
        // Leaves out customers that already have a CONTRACTSPECIALCHARGECUST row for this contract
        // and charge. The values are bound as contract, today, today, then the charge ID.
        return selectList("where CONTRACT_ID = ? and" + ACTIVE_ON + " and not exists (select 1 from CONTRACTSPECIALCHARGECUST S where S.CONTRACT_ID = "
                + "CONTRACTCUSTOMER.CONTRACT_ID and S.CUSTOMER_ID = CONTRACTCUSTOMER.CUSTOMER_LINK_ID and S.SPECIALCHARGE_ID = ?) order by CONTRACTCUSTOMER_ID",
                contractID, today, today, specialChargeID);
    }

    public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
        return queryLong("select 1 from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = ?", customerID) > 0;
    }

    /** Whether a customer of the contract has a product line that is not one of the contract's products. */
    public boolean hasNonContractProductsOnContract(long contractID) throws ServerArchipelException {
        // A product line with no CONTRACTPRODUCT_ID counts as outside the contract. Customers are
        // not filtered by their active period here.
        return queryLong("select 1 from PRODUCTLISTPERCUSTOMER P join CONTRACTCUSTOMER CC on CC.CUSTOMER_LINK_ID = P.CUSTOMER_ID where CC.CONTRACT_ID = ? "
                + "and P.CONTRACTPRODUCT_ID is null", contractID) > 0;
    }

    /** Whether a customer of the contract belongs to another master account than the new owner's. */
    public boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException {
        // Customers without a master account are not counted as different.
        return queryLong("select 1 from CONTRACTCUSTOMER CC join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID where CC.CONTRACT_ID = ? "
                + "and C.MASTERACCOUNT_ID is not null and C.MASTERACCOUNT_ID <> ?", contractID, newOwnerMasterAccountID) > 0;
    }

    /** The customer's contract customers (only those active today, when asked). */
    public List<ContractCustomer> loadAll(long customerID, boolean onlyActive) throws ServerArchipelException {
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
        // Results are sorted by start date, oldest first; the active filter binds today twice.
        return onlyActive ? selectList("where CUSTOMER_LINK_ID = ? and" + ACTIVE_ON + " order by STARTDATE", customerID, today, today)
                : selectList("where CUSTOMER_LINK_ID = ? order by STARTDATE", customerID);
    }

    /** Stores the customer's contract customers, creating the new ones. */
    public void storeAll(long customerID, List contracts) throws ServerArchipelException {
        // A null list does nothing, and every element must be a ContractCustomer or the cast
        // fails.
        for (Object o : contracts == null ? List.of() : contracts) {
            ContractCustomer contractCustomer = (ContractCustomer) o;
            // The customer is reset first, so every saved row links to customerID whatever
            // customer the object held before.
            contractCustomer.setCustomer(new Customer(customerID));
            // An ID above 0 means the row exists and is updated; otherwise it is inserted. The
            // one-argument store and create come from PersistenceDelegate.
            if (contractCustomer.getID() > 0) {
                store(contractCustomer);
            } else {
                create(contractCustomer);
            }
        }
    }

    public void storeContractCustomer(List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        for (ContractCustomer contractCustomer : contractCustomers) {
            // The same rule as storeAll, but each object keeps the customer it already has.
            if (contractCustomer.getID() > 0) {
                store(contractCustomer);
            } else {
                create(contractCustomer);
            }
        }
    }

    public void updateContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
        // Delegates to the inherited store, which uses STORE and fails when no row matches the ID.
        store(contractCustomer);
    }

    /** The other contracts of the customer that run in the period (dates as longs). */
    public List<Contract> getAllActiveContractAs(long customerID, long startDate, long endDate, long contractID) throws ServerArchipelException {
        List<Contract> contracts = new ArrayList<>();
        // Overlap test: the other contract starts on or before the period's end and ends on or
        // after its start, so endDate goes to the STARTDATE check and startDate to the ENDDATE
        // check. Example: a period from D1 to D2 overlaps a contract running from D0 to D1,
        // because that contract's end D1 is not before D1. The contract itself is excluded.
        for (Long id : queryLongs("select distinct CONTRACT_ID from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = ? and CONTRACT_ID <> ? "
                + "and (STARTDATE is null or STARTDATE <= ?) and (ENDDATE is null or ENDDATE >= ?) order by CONTRACT_ID", customerID, contractID,
                ABSDateUtils.fromLongToDate(endDate), ABSDateUtils.fromLongToDate(startDate))) {
            contracts.add(new Contract(id));
        }
        return contracts;
    }

    /** The code of another contract of the customer that runs in the period, null when there is none. */
    public String getContractCodeForCustomersThatOverlapOnDifferentContracts(ContractCustomer contractCustomer, java.sql.Date startDate, java.sql.Date endDate)
            throws ServerArchipelException {
        // Excludes the given contract customer's own row. A null endDate makes the start check
        // pass, treating the new period as open ended. The first code in alphabetical order is
        // returned.
        List<Object[]> rows = DbUtils.queryRows("select C.CODE from CONTRACTCUSTOMER CC join CONTRACT C on C.CONTRACT_ID = CC.CONTRACT_ID where CC.CUSTOMER_LINK_ID = ? "
                + "and CC.CONTRACTCUSTOMER_ID <> ? and (CC.STARTDATE is null or ? is null or CC.STARTDATE <= ?) and (CC.ENDDATE is null or CC.ENDDATE >= ?) order by C.CODE",
                contractCustomer.getCustomer().getID(), contractCustomer.getID(), endDate, endDate, startDate);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /** The customer's price lists from the contract end with the contract customer (or run on again, without insertEndDate). */
    public void putEndDateOnCustPriceLists(ContractCustomer contractCustomer, boolean insertEndDate) throws ServerArchipelException {
        // The inner selects find the contract of this contract customer and then that contract's
        // price lists. The customer's entries for those price lists get DATEINACTIVE set to the
        // end date, or cleared to null when insertEndDate is false.
        execUpdate("update PRICELISTPERCUSTOMER set DATEINACTIVE = ? where CUSTOMER_ID = ? and GENERALPRICELIST_ID in (select GENERALPRICELIST_ID "
                + "from CONTRACTPRICELIST where CONTRACT_ID = (select CONTRACT_ID from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?))", insertEndDate ? contractCustomer.getEndDate() : null,
                contractCustomer.getCustomer().getID(), contractCustomer.getID());
    }

    /** The customer's active contract of the date: its ID, purchase order type (as the code) and description; null when it has none. */
    public DTOCode getPrimaryContractInfoForCustomerID(long customerID, java.sql.Date date) throws ServerArchipelException {
        // Contracts listed as a SECONDARYCONTRACT_ID are skipped, so only primary contracts
        // qualify. Among those active on the date, the latest-starting one wins.
        List<Object[]> rows = DbUtils.queryRows("select C.CONTRACT_ID, C.PURCHASEORDERTYPE, C.DESCRIPTION from CONTRACTCUSTOMER CC join CONTRACT C "
                + "on C.CONTRACT_ID = CC.CONTRACT_ID where CC.CUSTOMER_LINK_ID = ? and (CC.STARTDATE is null or CC.STARTDATE <= ?) and (CC.ENDDATE is null "
                + "or CC.ENDDATE >= ?) and not exists (select 1 from CONTRACTPRIMARYTOSECLINK L where L.SECONDARYCONTRACT_ID = C.CONTRACT_ID) "
                + "order by CC.STARTDATE desc", customerID, date, date);
        if (rows.isEmpty()) {
            return null;
        }
        // The purchase order type is read as a number and turned into its decimal text, for
        // example 3 becomes "3"; a null type becomes "".
        return new DTOCode(DbUtils.asLong(rows.get(0)[0]), rows.get(0)[1] == null ? "" : String.valueOf(DbUtils.asLong(rows.get(0)[1])), (String) rows.get(0)[2]);
    }

    /** The contract's customers active today that have an active product line of the contract product. */
    public List<ContractCustomer> getContractCustomersForActivePLPC(long contractID, long contractProductID, boolean quantityManagement) throws ServerArchipelException {
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
        // The values are bound as contract, today and today for ACTIVE_ON, then the contract
        // product, then today again, so the product line must not have gone inactive before today.
        return selectList("where CONTRACT_ID = ? and" + ACTIVE_ON + " and exists (select 1 from PRODUCTLISTPERCUSTOMER P where P.CUSTOMER_ID = "
                + "CONTRACTCUSTOMER.CUSTOMER_LINK_ID and P.CONTRACTPRODUCT_ID = ? and (P.DATEINACTIVE is null or P.DATEINACTIVE >= ?)) order by CONTRACTCUSTOMER_ID",
                contractID, today, today, contractProductID, today);
    }

    /** The contract's customers active today that do not have the contract's wearer function yet. */
    public List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID)
            throws ServerArchipelException {
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
        // Built the same way as the emblem check: C finds the wearer function of the given row,
        // and customers whose contract already has that function are left out.
        return selectList("where CONTRACT_ID = ? and" + ACTIVE_ON + " and not exists (select 1 from CONTRACTWEARERFUNCTION T join CONTRACTWEARERFUNCTION C"
                + " on C.WEARERFUNCTION_ID = T.WEARERFUNCTION_ID where C.CONTRACTWEARERFUNCTION_ID = ? and T.CONTRACT_ID = CONTRACTCUSTOMER.CONTRACT_ID"
                + " and T.CUSTOMER_ID = CONTRACTCUSTOMER.CUSTOMER_LINK_ID) order by CONTRACTCUSTOMER_ID", contractID, today, today, contractWearerFunctionID);
    }

    /** The customers of the PO's contract whose period overlaps the PO's (dates as ABSDateUtils longs, 0 for none). */
    public List<ContractCustomer> getContractCustomerCollectionForCombo(long contractPurchaseOrderID, long startDateLong, long endDateLong)
            throws ServerArchipelException {
        // A value of 0 means no bound. A null start makes the end-date check pass, and a null end
        // makes the start-date check pass.
        java.sql.Date start = startDateLong == 0 ? null : ABSDateUtils.fromLongToDate(startDateLong);
        java.sql.Date end = endDateLong == 0 ? null : ABSDateUtils.fromLongToDate(endDateLong);
        // Overlap: the row ends on or after the PO's start and starts on or before its end. Each
        // date is bound twice, once for the null test and once for the comparison.
        return selectList("where CONTRACT_ID = (select CONTRACT_ID from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?)"
                + " and (cast(? as date) is null or ENDDATE is null or ENDDATE >= ?) and (cast(? as date) is null or STARTDATE is null or STARTDATE <= ?)"
                + " order by CONTRACTCUSTOMER_ID", contractPurchaseOrderID, start, start, end, end);
    }

    /** The contract customer (with contract code and customer number) of the invoice's customer on the invoice date, or null. */
    public ContractCustomerInstallDateDTO getContractCustomerInstallDate(long invoiceHeaderID, java.util.Date invoiceDate) throws ServerArchipelException {
        java.sql.Date day = new java.sql.Date(invoiceDate.getTime());
        // The invoice's delivery-to customer is the customer that is looked up, and its period
        // must contain the invoice day. The latest-starting match wins.
        List<Object[]> rows = DbUtils.queryRows("select cc.CONTRACTCUSTOMER_ID, cc.INSTALLDATE, c.CODE, cu.CUSTOMERNUMBER from INVOICEHEADER ih, CONTRACTCUSTOMER cc,"
                + " CONTRACT c, CUSTOMER cu where ih.INVOICEHEADER_ID = ? and cc.CUSTOMER_LINK_ID = ih.DELTOCUSTOMER_LINK_ID and c.CONTRACT_ID = cc.CONTRACT_ID"
                + " and cu.CUSTOMER_ID = cc.CUSTOMER_LINK_ID and (cc.STARTDATE is null or cc.STARTDATE <= ?) and (cc.ENDDATE is null or cc.ENDDATE >= ?)"
                + " order by cc.STARTDATE desc", invoiceHeaderID, day, day);
        if (rows.isEmpty()) {
            return null;
        }
        Object[] row = rows.get(0);
        ContractCustomerInstallDateDTO dto = new ContractCustomerInstallDateDTO();
        dto.setContractCustomerID(DbUtils.asLong(row[0]));
        dto.setInstallDate(DbUtils.asDate(row[1]));
        dto.setContractCode((String) row[2]);
        // A null customer number is stored as 0.
        dto.setCustomerNumber(row[3] == null ? 0 : DbUtils.asLong(row[3]));
        return dto;
    }

    /** The contract's customers active today with their quantity control setting. */
    public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID) throws ServerArchipelException {
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
        List<DTOContractCustomerForQuantityControl> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select CONTRACTCUSTOMER_ID, QUANTITYCONTROL from CONTRACTCUSTOMER where CONTRACT_ID = ? and" + ACTIVE_ON
                + " order by CONTRACTCUSTOMER_ID", contractID, today, today)) {
            DTOContractCustomerForQuantityControl dto = new DTOContractCustomerForQuantityControl();
            dto.setContractCustomerID(DbUtils.asLong(row[0]));
            // Only 'Y' reads as true; anything else, null included, is false.
            dto.setQuantityControl("Y".equals(row[1]));
            result.add(dto);
        }
        return result;
    }

    public void updateContractCustomersForQuantityControl(List<DTOContractCustomerForQuantityControl> contractCustomers) throws ServerArchipelException {
        for (DTOContractCustomerForQuantityControl dto : contractCustomers) {
            // Runs one update per entry, each as its own statement; a failure goes to the handler
            // as in execUpdate.
            execUpdate("update CONTRACTCUSTOMER set QUANTITYCONTROL = ? where CONTRACTCUSTOMER_ID = ?", dto.isQuantityControl() ? "Y" : "N",
                    dto.getContractCustomerID());
        }
    }

    /** Per customer of the contract (active today): whether it has every contract product line it must have. */
    public List<DTOCustomerContractCompliancy> getCustomerContractCompliancyList(long contractID) throws ServerArchipelException {
        java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
        // A customer gets 'N' when the contract has a product for which the customer has no
        // product line of that product. Otherwise it gets 'Y', which includes a contract with no
        // products at all.
        return compliancy("select cc.CUSTOMER_LINK_ID, case when exists (select 1 from CONTRACTPRODUCT cp where cp.CONTRACT_ID = cc.CONTRACT_ID and not exists"
                + " (select 1 from PRODUCTLISTPERCUSTOMER p where p.CUSTOMER_ID = cc.CUSTOMER_LINK_ID and p.PRODUCT_ID = cp.PRODUCT_ID)) then 'N' else 'Y' end"
                + " from CONTRACTCUSTOMER cc where cc.CONTRACT_ID = ? and (cc.STARTDATE is null or cc.STARTDATE <= ?) and (cc.ENDDATE is null or cc.ENDDATE >= ?)"
                + " order by cc.CUSTOMER_LINK_ID", contractID, today, today);
    }

    /** Per customer of the contract: whether its delivery frequency meets the contract products' frequencies. */
    public List<DTOCustomerContractCompliancy> getCustomerContractProductDeliveryFrequencyCompliancy(long contractID) throws ServerArchipelException {
        // Unlike the product check, there is no date filter here. A single 'N' compliance row
        // makes the customer non-compliant, and having no rows counts as compliant.
        return compliancy("select cc.CUSTOMER_LINK_ID, case when exists (select 1 from CONTRACTPRODUCTDELFREQCOMPL x where x.CONTRACTCUSTOMER_ID"
                + " = cc.CONTRACTCUSTOMER_ID and x.COMPLIANT = 'N') then 'N' else 'Y' end from CONTRACTCUSTOMER cc where cc.CONTRACT_ID = ?"
                + " order by cc.CUSTOMER_LINK_ID", contractID);
    }

    /** Per customer of the contract product's contract: whether its delivery frequency meets the product's. */
    public List<DTOCustomerContractCompliancy> getCustomerDeliveryFrequencyForContractProduct(long contractProductID) throws ServerArchipelException {
        // The contract product ID is bound twice: once to pick its compliance rows and once to
        // find its contract.
        return compliancy("select cc.CUSTOMER_LINK_ID, case when exists (select 1 from CONTRACTPRODUCTDELFREQCOMPL x where x.CONTRACTCUSTOMER_ID"
                + " = cc.CONTRACTCUSTOMER_ID and x.CONTRACTPRODUCT_ID = ? and x.COMPLIANT = 'N') then 'N' else 'Y' end from CONTRACTCUSTOMER cc"
                + " where cc.CONTRACT_ID = (select CONTRACT_ID from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?) order by cc.CUSTOMER_LINK_ID",
                contractProductID, contractProductID);
    }

    private List<DTOCustomerContractCompliancy> compliancy(String sql, Object... values) throws ServerArchipelException {
        List<DTOCustomerContractCompliancy> result = new ArrayList<>();
        // Column 1 is the customer ID and column 2 the 'Y' or 'N' verdict; only 'Y' is compliant.
        for (Object[] row : DbUtils.queryRows(sql, values)) {
            DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
            dto.setCustomerID(DbUtils.asLong(row[0]));
            dto.setCompliant("Y".equals(row[1]));
            result.add(dto);
        }
        return result;
    }

    /** The customers of the contract whose own contract period runs beyond the contract's (new) end date. */
    public List<ContractCustomerDTO> getOverlappingContractCustomersByContract(long contractID, java.util.Date contractEndDate) throws ServerArchipelException {
        List<ContractCustomerDTO> result = new ArrayList<>();
        // Only a later end date or an open end counts; a customer whose end date equals the
        // contract's end date is not returned.
        for (Object[] row : DbUtils.queryRows("select CONTRACTCUSTOMER_ID, CUSTOMER_LINK_ID from CONTRACTCUSTOMER where CONTRACT_ID = ? and (ENDDATE is null"
                + " or ENDDATE > ?) order by CONTRACTCUSTOMER_ID", contractID, new java.sql.Date(contractEndDate.getTime()))) {
            ContractCustomerDTO dto = new ContractCustomerDTO();
            dto.setContractCustomerID(DbUtils.asLong(row[0]));
            dto.setCustomerID(row[1] == null ? 0 : DbUtils.asLong(row[1]));
            result.add(dto);
        }
        return result;
    }

    /**
     * The contracts that the customer may join: those of the logged-in customer's contracts (or all when none), filtered by
     * code (filterBy 1) or description (else) starting with the value, without the contracts the current customer has.
     */
    public List<Contract> loadAllAvailableContracts(SelectionCriteria sc, int filterBy, String value, long currentCustomerID, long loggedInCustomerID)
            throws ServerArchipelException {
        List<Contract> result = new ArrayList<>();
        // A logged-in ID of 0 or less lifts the restriction to that customer's contracts. A null
        // value lifts the text filter; otherwise the match is a case-insensitive prefix, so "ab"
        // matches code "ABC".
        for (Object[] row : DbUtils.queryRows("select c.CONTRACT_ID, c.CODE, c.DESCRIPTION from CONTRACT c where (? <= 0 or c.CONTRACT_ID in (select CONTRACT_ID"
                + " from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = ?)) and c.CONTRACT_ID not in (select CONTRACT_ID from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = ?)"
                + " and (cast(? as varchar) is null or upper(" + (filterBy == 1 ? "c.CODE" : "c.DESCRIPTION") + ") like upper(?)) order by c.CODE",
                loggedInCustomerID, loggedInCustomerID, currentCustomerID, value, value == null ? null : value + "%")) {
            Contract contract = new Contract(DbUtils.asLong(row[0]));
            contract.setCode((String) row[1]);
            contract.setDescription((String) row[2]);
            result.add(contract);
        }
        return result;
    }
}
