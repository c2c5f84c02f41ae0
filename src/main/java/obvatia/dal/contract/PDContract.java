/*
 * Maps contracts between the CONTRACT table and Contract objects and answers many contract
 * questions about customers, plants, price lists and user groups. Create, load and store follow
 * the shared delegate path: the constructor's SQL texts, positional binding in column order, and
 * readRow shared by loadInfo, selectList and getCollection. Most customer queries reach a contract
 * through CONTRACTCUSTOMER with CC_TODAY, which keeps only links running on the database's current
 * date. Yes/no columns are stored as 'Y'/'N' strings, and queryLong, exists and
 * customerContractFlag reduce single-value lookups to one line each. automaticExtendContracts and
 * updateContractPrices make bulk changes for all customers of one plant.
 */
package obvatia.dal.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.DTOCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Contract (table CONTRACT). */
@Repository
public class PDContract extends PersistenceDelegate<Contract> {

    public PDContract() {
        this.TABLENAME = "CONTRACT";
        // CREATE has 23 placeholders: the key, 20 contract columns, then SYSTEMUSER_ID and
        // TIMESTAMP. STORE sets the same 22 non-key columns and binds the key last.
        this.CREATE = "insert into CONTRACT (CONTRACT_ID, ACCOUNTMANAGER_ID, ALLOWNOTAGREEDPRICELISTS, AUTEXTENSIONPERIOD, CATEGORY, CODE, CONTRACTTYPE_ID, CURRENCY_ID, CUSTOMER_LINK_ID, DESCRIPTION, DURATION, ENDDATE, MASTERAGREEMENT_ID, OWNER, PURCHASEORDER, RENEGOTIATIONDATE, SIGNDATE, STARTDATE, TERMOFNOTICE, TERMINATIONDATE, WARNPRICEINCREASE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(23) + ")";
        this.LOAD = "select CONTRACT_ID, ACCOUNTMANAGER_ID, ALLOWNOTAGREEDPRICELISTS, AUTEXTENSIONPERIOD, CATEGORY, CODE, CONTRACTTYPE_ID, CURRENCY_ID, CUSTOMER_LINK_ID, DESCRIPTION, DURATION, ENDDATE, MASTERAGREEMENT_ID, OWNER, PURCHASEORDER, RENEGOTIATIONDATE, SIGNDATE, STARTDATE, TERMOFNOTICE, TERMINATIONDATE, WARNPRICEINCREASE, SYSTEMUSER_ID, TIMESTAMP from CONTRACT where CONTRACT_ID = ?";
        this.STORE = "update CONTRACT set ACCOUNTMANAGER_ID = ?, ALLOWNOTAGREEDPRICELISTS = ?, AUTEXTENSIONPERIOD = ?, CATEGORY = ?, CODE = ?, CONTRACTTYPE_ID = ?, CURRENCY_ID = ?, CUSTOMER_LINK_ID = ?, DESCRIPTION = ?, DURATION = ?, ENDDATE = ?, MASTERAGREEMENT_ID = ?, OWNER = ?, PURCHASEORDER = ?, RENEGOTIATIONDATE = ?, SIGNDATE = ?, STARTDATE = ?, TERMOFNOTICE = ?, TERMINATIONDATE = ?, WARNPRICEINCREASE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
        this.REMOVE = "delete from CONTRACT where CONTRACT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Contract obj, long sysUserID) throws Exception {
        // The key is fetched before the insert; obj gets it only after execute succeeds.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACT");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getAccountManager());
        // Booleans are written as "Y" or "N". readRow reads anything other than "Y", NULL
        // included, as false.
        stmt.setString(index++, obj.getAllowNotAgreedPriceLists() ? "Y" : "N");
        // The short and int columns are bound with primitive setters, so they always receive a
        // number and are never written as NULL; readRow reads a NULL back as 0.
        stmt.setShort(index++, obj.getAutExtensionPeriod());
        stmt.setInt(index++, obj.getCategory());
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getContractType());
        setRef(stmt, index++, obj.getCurrency());
        // The customer reference is stored in CUSTOMER_LINK_ID; the customer queries below join on
        // that column as well.
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.getDescription());
        stmt.setShort(index++, obj.getDuration());
        // Each optional date binds SQL NULL when absent; otherwise it is passed as a java.sql.Date
        // built from the same millisecond value.
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getMasterAgreement());
        stmt.setString(index++, obj.getOwner());
        stmt.setString(index++, obj.getPurchaseOrder());
        stmt.setDate(index++, obj.getRenegotiationDate() == null ? null : new java.sql.Date(obj.getRenegotiationDate().getTime()));
        stmt.setDate(index++, obj.getSignDate() == null ? null : new java.sql.Date(obj.getSignDate().getTime()));
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setShort(index++, obj.getTermOfNotice());
        stmt.setDate(index++, obj.getTerminationDate() == null ? null : new java.sql.Date(obj.getTerminationDate().getTime()));
        stmt.setString(index++, obj.getWarnPriceIncrease() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // The timestamp is the last placeholder, so index is not advanced.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Contract obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getAccountManager());
        stmt.setString(index++, obj.getAllowNotAgreedPriceLists() ? "Y" : "N");
        stmt.setShort(index++, obj.getAutExtensionPeriod());
        stmt.setInt(index++, obj.getCategory());
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getContractType());
        setRef(stmt, index++, obj.getCurrency());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.getDescription());
        stmt.setShort(index++, obj.getDuration());
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getMasterAgreement());
        stmt.setString(index++, obj.getOwner());
        stmt.setString(index++, obj.getPurchaseOrder());
        stmt.setDate(index++, obj.getRenegotiationDate() == null ? null : new java.sql.Date(obj.getRenegotiationDate().getTime()));
        stmt.setDate(index++, obj.getSignDate() == null ? null : new java.sql.Date(obj.getSignDate().getTime()));
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setShort(index++, obj.getTermOfNotice());
        stmt.setDate(index++, obj.getTerminationDate() == null ? null : new java.sql.Date(obj.getTerminationDate().getTime()));
        stmt.setString(index++, obj.getWarnPriceIncrease() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The key binds the where placeholder after the 22 set columns.
        stmt.setLong(index, obj.getID());
        // No updated row means no contract with this id; this is raised as an SQLException with
        // vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Contract obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises the same vendor-code-1403 SQLException.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Contract obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong gives 0 for NULL, so each reference is created only when wasNull is false; a
            // NULL reference column leaves the object's field untouched.
            long accountManagerID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setAccountManager(new Employee(accountManagerID));
            }
            // "Y".equals works with a NULL column and yields false for it.
            obj.setAllowNotAgreedPriceLists("Y".equals(rs.getString(3)));
            obj.setAutExtensionPeriod(rs.getShort(4));
            obj.setCategory(rs.getInt(5));
            obj.setCode(rs.getString(6));
            long contractTypeID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setContractType(new ContractType(contractTypeID));
            }
            long currencyID = rs.getLong(8);
            if (!rs.wasNull()) {
                obj.setCurrency(new Currency(currencyID));
            }
            long customerID = rs.getLong(9);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setDescription(rs.getString(10));
            obj.setDuration(rs.getShort(11));
            obj.setEndDate(rs.getDate(12));
            long masterAgreementID = rs.getLong(13);
            if (!rs.wasNull()) {
                obj.setMasterAgreement(new MasterAgreement(masterAgreementID));
            }
            obj.setOwner(rs.getString(14));
            obj.setPurchaseOrder(rs.getString(15));
            obj.setRenegotiationDate(rs.getDate(16));
            obj.setSignDate(rs.getDate(17));
            obj.setStartDate(rs.getDate(18));
            obj.setTermOfNotice(rs.getShort(19));
            obj.setTerminationDate(rs.getDate(20));
            obj.setWarnPriceIncrease("Y".equals(rs.getString(21)));
            obj.setSystemUserID(rs.getLong(22));
            obj.setTimestamp(rs.getTimestamp(23));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Contract> selectList(String where, Object... values) throws ServerArchipelException {
        List<Contract> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended as given and must start with "where", or be empty for every
            // contract; values bind positionally in order.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACT_ID, ACCOUNTMANAGER_ID, ALLOWNOTAGREEDPRICELISTS, AUTEXTENSIONPERIOD, CATEGORY, CODE, CONTRACTTYPE_ID, CURRENCY_ID, CUSTOMER_LINK_ID, DESCRIPTION, DURATION, ENDDATE, MASTERAGREEMENT_ID, OWNER, PURCHASEORDER, RENEGOTIATIONDATE, SIGNDATE, STARTDATE, TERMOFNOTICE, TERMINATIONDATE, WARNPRICEINCREASE, SYSTEMUSER_ID, TIMESTAMP from CONTRACT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Contract obj = new Contract();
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

    public List<Contract> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // No criteria, or criteria that produce no where text, return every contract.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Contract> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACT_ID, ACCOUNTMANAGER_ID, ALLOWNOTAGREEDPRICELISTS, AUTEXTENSIONPERIOD, CATEGORY, CODE, CONTRACTTYPE_ID, CURRENCY_ID, CUSTOMER_LINK_ID, DESCRIPTION, DURATION, ENDDATE, MASTERAGREEMENT_ID, OWNER, PURCHASEORDER, RENEGOTIATIONDATE, SIGNDATE, STARTDATE, TERMOFNOTICE, TERMINATIONDATE, WARNPRICEINCREASE, SYSTEMUSER_ID, TIMESTAMP from CONTRACT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Contract obj = new Contract();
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
     * A null reference binds NUMERIC NULL; otherwise only the referenced object's id is written.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    /** The condition (on CONTRACT) that keeps only contracts that have component products. */
    public static String getSQLContractHasComponents() {
        // The text begins with AND, so it must follow an existing condition. Its correlated
        // subquery names CONTRACT.CONTRACT_ID, so the outer query must refer to the table as
        // CONTRACT, not by an alias.
        return " AND EXISTS (SELECT 1 FROM CONTRACTPRODUCT CP, PRODUCT P WHERE CP.CONTRACT_ID = CONTRACT.CONTRACT_ID"
                + " AND CP.PRODUCT_ID = P.PRODUCT_ID AND P.COMPONENT = 'Y') ";
    }

    /** The purchase order type of the customer's contract running today (0 when it has none). */
    public int getPurchaseOrderTypeForCustomer(long customerID) throws ServerArchipelException {
        // Takes the customer's links running today, newest start first, and queryLong keeps only
        // the first row, so the latest-started contract wins. No row yields -1, and a NULL
        // PURCHASEORDERTYPE yields 0.
        long type = queryLong("select c.PURCHASEORDERTYPE from CONTRACT c, CONTRACTCUSTOMER cc where cc.CONTRACT_ID = c.CONTRACT_ID"
                + " and cc.CUSTOMER_LINK_ID = ? and cc.STARTDATE <= current_date and (cc.ENDDATE is null or cc.ENDDATE >= current_date)"
                + " order by cc.STARTDATE desc", customerID);
        // Any negative value, including the -1 that marks no row, becomes 0; for example, a
        // customer with no running link gets 0.
        return type < 0 ? 0 : (int) type;
    }

    /** The id of the customer's contract that ran on the date (the one started last), -1 when none. */
    public long getPrimaryContractForCustomerID(long customerID, Date date) throws ServerArchipelException {
        // date must not be null. The same day is bound twice, once for the start bound and once
        // for the end bound, and the latest-started matching link wins.
        java.sql.Date day = new java.sql.Date(date.getTime());
        return queryLong("select cc.CONTRACT_ID from CONTRACTCUSTOMER cc where cc.CUSTOMER_LINK_ID = ? and cc.STARTDATE <= ?"
                + " and (cc.ENDDATE is null or cc.ENDDATE >= ?) order by cc.STARTDATE desc", customerID, day, day);
    }

    /** The contract's code, description and start date, null when there is no such contract. */
    public obvatia.bl.contract.ContractDTO getContractMinimalInfo(long contractID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CODE, DESCRIPTION, STARTDATE from CONTRACT where CONTRACT_ID = ?");
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            // An unknown id returns null here, whereas loadInfo throws.
            if (!rs.next()) {
                return null;
            }
            obvatia.bl.contract.ContractDTO dto = new obvatia.bl.contract.ContractDTO(contractID);
            dto.setCode(rs.getString(1));
            dto.setDescription(rs.getString(2));
            dto.setStartDate(rs.getDate(3));
            return dto;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // When the handler returns, the caller also gets null after an error.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // A NULL first value gives 0, not -1, because queryLongs reads NULL as 0.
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
                // Only the first column is read, and getLong turns NULL into 0.
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Appended to queries that alias CONTRACTCUSTOMER as cc. It starts with " and", so it must
     * follow another condition. A link with no ENDDATE counts as still running.
     */
    private static final String CC_TODAY = " and cc.STARTDATE <= current_date and (cc.ENDDATE is null or cc.ENDDATE >= current_date)";

    private boolean exists(String sql, Object... values) throws ServerArchipelException {
        // sql must start with "from"; "select count(*)" is put in front of it, and the result is
        // true when the count is above zero.
        return DbUtils.queryLong(0, "select count(*) " + sql, values) > 0;
    }

    /** True when the customer's contract running today has the flag column set to 'Y'. */
    private boolean customerContractFlag(String column, long customerID) throws ServerArchipelException {
        // column is pasted into the SQL as a name, not bound as a value. The methods below pass
        // only fixed column names.
        return exists("from CONTRACT c, CONTRACTCUSTOMER cc where cc.CONTRACT_ID = c.CONTRACT_ID and cc.CUSTOMER_LINK_ID = ?" + CC_TODAY
                + " and c." + column + " = 'Y'", customerID);
    }

    /** Extends the contracts of the plant's customers with an automatic extension period whose end date has passed, by that many months. */
    public void automaticExtendContracts(PlantProcess plantProcess) throws ServerArchipelException {
        // Customers whose default business unit belongs to the plant; this subquery appears twice
        // below, so the plant id is bound twice.
        String plantCustomers = "select CUSTOMER_ID from CUSTOMER where DEFAULTBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)";
        // Selects contracts with a positive extension period, an end date before today and no
        // termination date that are either owned by a plant customer or linked to one through
        // CONTRACTCUSTOMER.
        for (Object[] row : DbUtils.queryRows("select CONTRACT_ID, ENDDATE, AUTEXTENSIONPERIOD from CONTRACT where AUTEXTENSIONPERIOD > 0"
                + " and ENDDATE < current_date and TERMINATIONDATE is null and (CUSTOMER_LINK_ID in (" + plantCustomers + ") or CONTRACT_ID in"
                + " (select CONTRACT_ID from CONTRACTCUSTOMER where CUSTOMER_LINK_ID in (" + plantCustomers + ")))",
                plantProcess.getPlant().getID(), plantProcess.getPlant().getID())) {
            java.sql.Date end = DbUtils.asDate(row[1]);
            // plusMonths clamps to the month's last day, so an end on the last day of January plus
            // one month becomes the last day of February. Only one period is added per run, so a
            // contract that is still overdue afterwards is picked again on the next run.
            java.sql.Date newEnd = java.sql.Date.valueOf(end.toLocalDate().plusMonths(DbUtils.asLong(row[2])));
            DbUtils.update("update CONTRACT set ENDDATE = ? where CONTRACT_ID = ?", newEnd, DbUtils.asLong(row[0]));
        }
    }

    /**
     * Plant job 64: the planned increases of the price indexes (their history lines started today or earlier) reach the prices of
     * the general price lists with automatic price update that the contract price lists of the plant's contracts (a contract
     * customer of the plant) use on that date, unless the list is locked for updates then: each current price line of the list
     * gets a copy from the increase's start date on, raised by the index's percentage of the list's price type (wash: linen owned).
     * A line that has its copy already is left as it is.
     */
    public void updateContractPrices(PlantProcess plantProcess) throws ServerArchipelException {
        // The case picks the history line's percentage column that matches the list's price type;
        // price types it does not list give NULL. distinct merges rows from several contract price
        // lists that share one general list, and ordering by start date applies earlier increases
        // before later ones.
        for (Object[] row : DbUtils.queryRows("select distinct GPL.GENERALPRICELIST_ID, GPL.PRICETYPE, H.STARTDATE, case GPL.PRICETYPE when 1 then H.PERCWASHLOG"
                + " when 2 then H.PERCRENT when 3 then H.PERCREPLACE when 4 then H.PERCSALES when 5 then H.PERCWEIGHT when 6 then H.PERCREPAIR when 7 then H.PERCEMBLEM"
                + " when 9 then H.PERCINSURANCE when 10 then H.PERCSPECIALCHARGE when 12 then H.PERCSPECIALSIZECHARGE end"
                + " from CONTRACTPRICELIST CPL join GENERALPRICELIST GPL on GPL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID"
                + " join PRICEINDEX PI on PI.CODE = GPL.PRICEINDEXCODE join PRICEINDEXHISTORY H on H.PRICEINDEX_ID = PI.PRICEINDEX_ID"
                + " where GPL.AUTOPRICEUPDATE = 'Y' and H.STARTDATE <= current_date and CPL.STARTDATE <= H.STARTDATE and (CPL.ENDDATE is null or CPL.ENDDATE >= H.STARTDATE)"
                + " and (GPL.PRICEUPDATELOCKDATE is null or GPL.PRICEUPDATELOCKDATE < H.STARTDATE) and CPL.CONTRACT_ID in (select CC.CONTRACT_ID from CONTRACTCUSTOMER CC"
                + " join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ?)"
                + " order by H.STARTDATE", plantProcess.getPlant().getID())) {
            // A NULL or zero percentage is skipped, so no raise is made for that list and date.
            if (row[3] != null && ((Number) row[3]).doubleValue() != 0) {
                // Passes the general price list id, price type, increase start date and percentage
                // to PriceUpdates.
                obvatia.bl.Main.getBean(obvatia.bl.price.PriceUpdates.class).raiseGeneralPriceList(DbUtils.asLong(row[0]), (int) DbUtils.asLong(row[1]),
                        DbUtils.asDate(row[2]), ((Number) row[3]).doubleValue());
            }
        }
    }

    /** Removes the compliancy links of the contract (by code); the number of links removed. */
    public int callResetCompliancyLinksProcedure(String contractCode) throws ServerArchipelException {
        // Matches by code, so every contract with that code loses its compliancy links; the count
        // is whatever DbUtils.update reports.
        return DbUtils.update("delete from CONTRACTCOMPLIANCY where CONTRACT_ID in (select CONTRACT_ID from CONTRACT where CODE = ?)", contractCode);
    }

    /** True when the special charge may be edited: no contract holds it for the customer, or the contract allows others. */
    public boolean canEditSpecialCharges(long customerID, long contractID) throws ServerArchipelException {
        // A contract id of zero or less means no contract holds the charge, so editing is allowed
        // without running a query; otherwise only that contract's flag decides.
        return contractID <= 0 || !exists("from CONTRACT where CONTRACT_ID = ? and NOTALLOWNONCONTRACTSPECCHARGE = 'Y'", contractID);
    }

    public long getContractForCustomerAndSpecialCharge(long customerID, long specialChargeID) throws ServerArchipelException {
        // Looks up the contract that is linked to the customer today and lists the special charge.
        return DbUtils.queryLong(-1, "select csc.CONTRACT_ID from CONTRACTSPECIALCHARGE csc, CONTRACTCUSTOMER cc where csc.CONTRACT_ID = cc.CONTRACT_ID"
                + " and cc.CUSTOMER_LINK_ID = ? and csc.SPECIALCHARGE_ID = ?" + CC_TODAY, customerID, specialChargeID);
    }

    /**
     * True when any contract linked to the customer today has at least one CONTRACTBRAND row.
     */
    public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException {
        return exists("from CONTRACTCUSTOMER cc, CONTRACTBRAND cb where cb.CONTRACT_ID = cc.CONTRACT_ID and cc.CUSTOMER_LINK_ID = ?" + CC_TODAY, customerID);
    }

    /** True when the customer has a running contract (of the contract when given) whose scheduled end date has passed. */
    public boolean existsActiveContractsWithOldScheduledEndDate(long customerID, long contractID) throws ServerArchipelException {
        // "(? <= 0 or c.CONTRACT_ID = ?)" makes a contract id of zero or less match every
        // contract, which is why contractID is bound twice. For example, 0 checks all of the
        // customer's running contracts, while 7 checks only contract 7.
        return exists("from CONTRACT c, CONTRACTCUSTOMER cc where cc.CONTRACT_ID = c.CONTRACT_ID and cc.CUSTOMER_LINK_ID = ? and (? <= 0 or c.CONTRACT_ID = ?)"
                + CC_TODAY + " and c.ENDDATE < current_date", customerID, contractID, contractID);
    }

    public boolean existsContractsWithOldScheduledEndDate(long customerID, long contractID) throws ServerArchipelException {
        // Same test as the method above but without CC_TODAY, so links of any period count.
        return exists("from CONTRACT c, CONTRACTCUSTOMER cc where cc.CONTRACT_ID = c.CONTRACT_ID and cc.CUSTOMER_LINK_ID = ? and (? <= 0 or c.CONTRACT_ID = ?)"
                + " and c.ENDDATE < current_date", customerID, contractID, contractID);
    }

    /** The customer's running contract of category billing (1) or all-inclusive (2), or null. */
    public Contract getActiveBillingOrAllInclusiveContractIDForCustomer(long customerID) throws ServerArchipelException {
        // The select has no order by, so when several contracts match, the first row the database
        // returns is used.
        List<Contract> list = selectList("where CATEGORY in (1, 2) and CONTRACT_ID in (select cc.CONTRACT_ID from CONTRACTCUSTOMER cc where cc.CUSTOMER_LINK_ID = ?"
                + CC_TODAY + ")", customerID);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Reads only id, code, description and start date for every contract, ordered by code, without
     * going through readRow.
     */
    public List<ContractDTO> getAllContractsForContractPriceUpdateComboBox() throws ServerArchipelException {
        List<ContractDTO> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select CONTRACT_ID, CODE, DESCRIPTION, STARTDATE from CONTRACT order by CODE")) {
            ContractDTO dto = new ContractDTO(DbUtils.asLong(row[0]));
            dto.setCode((String) row[1]);
            dto.setDescription((String) row[2]);
            dto.setStartDate(DbUtils.asDate(row[3]));
            result.add(dto);
        }
        return result;
    }

    /** The contract (code, description) that the customer had on the date, or null. */
    public DTOCode getContractByCustomerAndDate(long customerID, Date date) throws ServerArchipelException {
        java.sql.Date day = new java.sql.Date(date.getTime());
        // Links are sorted newest start first and only the first row is used.
        List<Object[]> rows = DbUtils.queryRows("select c.CONTRACT_ID, c.CODE, c.DESCRIPTION from CONTRACT c, CONTRACTCUSTOMER cc where cc.CONTRACT_ID = c.CONTRACT_ID"
                + " and cc.CUSTOMER_LINK_ID = ? and cc.STARTDATE <= ? and (cc.ENDDATE is null or cc.ENDDATE >= ?) order by cc.STARTDATE desc", customerID, day, day);
        return rows.isEmpty() ? null : new DTOCode(DbUtils.asLong(rows.get(0)[0]), (String) rows.get(0)[1], (String) rows.get(0)[2]);
    }

    /** True when the customer's running contract has a compliancy rule (of the billing comment type) for the attribute. */
    public boolean isCommentFromContractCompliancyRuleBased(long customerID, long contractAttributeID, int commentType) throws ServerArchipelException {
        // commentType is compared with the COMPLIANCYRULE column, and only links running today
        // count.
        return exists("from CONTRACTCOMPLIANCY ccp, CONTRACTCUSTOMER cc where ccp.CONTRACT_ID = cc.CONTRACT_ID and cc.CUSTOMER_LINK_ID = ?"
                + " and ccp.CONTRACTATTRIBUTE_ID = ? and ccp.COMPLIANCYRULE = ?" + CC_TODAY, customerID, contractAttributeID, commentType);
    }

    public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException {
        return customerContractFlag("ALLOWNONCONTRACTPRODUCTS", customerID);
    }

    /** As above, for the customer of the product line. */
    public boolean isContractAllowNotContractProductsForPLPC(long plpcID) throws ServerArchipelException {
        // The customer is looked up from the PRODUCTLISTPERCUSTOMER row first and then checked the
        // same way as in isContractAllowNonContractProducts.
        return isContractAllowNonContractProducts(DbUtils.queryLong(-1, "select CUSTOMER_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID));
    }

    /**
     * These NOTALLOW flags hold the refusal itself, so 'Y' means the running contract refuses
     * items that are not in the contract.
     */
    public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException {
        return customerContractFlag("NOTALLOWNONCONTRACTEMBTEMP", customerID);
    }

    public boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException {
        return customerContractFlag("NOTALLOWNONCONTRACTWEARERFUNC", customerID);
    }

    public boolean isContractNotAllowingNonContractSpecialCharges(long customerID) throws ServerArchipelException {
        return customerContractFlag("NOTALLOWNONCONTRACTSPECCHARGE", customerID);
    }

    /** True when the customer owns a contract (is the contract's customer). */
    public boolean isCustomerContractOwner(long customerID) throws ServerArchipelException {
        // Checks only the contract's own CUSTOMER_LINK_ID, not the CONTRACTCUSTOMER links.
        return exists("from CONTRACT where CUSTOMER_LINK_ID = ?", customerID);
    }

    /** True when the system user belongs to a user group that maintains the contract. */
    public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException {
        return exists("from CONTRACTUSERGROUP cug, SYSTEMUSER su where cug.CONTRACT_ID = ? and su.SYSTEMUSER_ID = ? and su.USERGROUP_ID = cug.USERGROUP_ID",
                contractID, systemUserID);
    }

    /** Loads the contract's account manager (employee). */
    public void loadEmployeeData(Contract contract) throws ServerArchipelException {
        // A contract without an account manager is left unchanged.
        if (contract.getAccountManager() != null) {
            getPersistenceDelegateByPO(Employee.class).loadInfo(contract.getAccountManager());
        }
    }

    /** Sets the contract's start date and/or end date to the date (a long as ABSDateUtils reads it). */
    public void updateContractDates(ContractDTO contract, long date, boolean updateStartDate, boolean updateEndDate) throws ServerArchipelException {
        // With both flags false nothing is written; with both true, two statements set both dates
        // to the same day.
        java.sql.Date day = ABSDateUtils.fromLongToDate(date);
        if (updateStartDate) {
            DbUtils.update("update CONTRACT set STARTDATE = ? where CONTRACT_ID = ?", day, contract.getID());
        }
        if (updateEndDate) {
            DbUtils.update("update CONTRACT set ENDDATE = ? where CONTRACT_ID = ?", day, contract.getID());
        }
    }

    public void updateContractForComponentsProducts(long contractID, boolean allowNonContract) throws ServerArchipelException {
        // The allow column is stored as given, unlike the three methods below.
        updateFlag("ALLOWNONCONTRACTPRODUCTS", contractID, allowNonContract);
    }

    public void updateContractForEmblemTemplate(long contractID, boolean allowNonContract) throws ServerArchipelException {
        // The NOTALLOW columns store the inverse, so allowNonContract true writes 'N' and false
        // writes 'Y'.
        updateFlag("NOTALLOWNONCONTRACTEMBTEMP", contractID, !allowNonContract);
    }

    public void updateContractForSpecialCharges(long contractID, boolean allowNonContract) throws ServerArchipelException {
        updateFlag("NOTALLOWNONCONTRACTSPECCHARGE", contractID, !allowNonContract);
    }

    public void updateContractForWearerFunctions(long contractID, boolean allowNonContract) throws ServerArchipelException {
        updateFlag("NOTALLOWNONCONTRACTWEARERFUNC", contractID, !allowNonContract);
    }

    private void updateFlag(String column, long contractID, boolean value) throws ServerArchipelException {
        // column is concatenated into the SQL as a name; only the fixed names passed by the
        // methods above reach it.
        DbUtils.update("update CONTRACT set " + column + " = ? where CONTRACT_ID = ?", value ? "Y" : "N", contractID);
    }
}
