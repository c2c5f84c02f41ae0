/*
 * Persists contract price lists in CONTRACTPRICELIST. Each row ties a contract to a general price
 * list for one price type, with a priority, an agreed flag and a validity period. The
 * PersistenceDelegate hooks create, store and loadInfo bind the constructor's SQL, the finders
 * build where clauses for selectList, and readRow maps every row.
 * getAllGeneralPriceListForContract loads each referenced general price list through its own
 * delegate, which getGeneralPriceListForContract relies on to compare codes. Several methods share
 * one rule: a null ENDDATE means the list runs with no end.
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
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.price.GeneralPriceList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractPriceList (table CONTRACTPRICELIST). */
@Repository
public class PDContractPriceList extends PersistenceDelegate<ContractPriceList> {

    public PDContractPriceList() {
        this.TABLENAME = "CONTRACTPRICELIST";
        // Column order shared by CREATE, LOAD and readRow. create and store bind in the same
        // order, so a new column must be added to all of them at the same position.
        this.CREATE = "insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, AGREED, CONTRACT_ID, ENDDATE, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
        this.LOAD = "select CONTRACTPRICELIST_ID, AGREED, CONTRACT_ID, ENDDATE, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?";
        this.STORE = "update CONTRACTPRICELIST set AGREED = ?, CONTRACT_ID = ?, ENDDATE = ?, GENERALPRICELIST_ID = ?, PRICETYPE = ?, PRIORITY = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRICELIST_ID = ?";
        this.REMOVE = "delete from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractPriceList obj, long sysUserID) throws Exception {
        // Every create draws a new ID from getTableNextID and sets it on the object after the
        // insert.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRICELIST");
        int index = 1;
        stmt.setLong(index++, id);
        
        // The flag is stored as "Y" or "N", and readRow turns only "Y" back into true.
        stmt.setString(index++, obj.getAgreed() ? "Y" : "N");
        // setRef binds SQL NULL when the contract or the general price list is missing.
        setRef(stmt, index++, obj.getContract());
        // Dates are converted to java.sql.Date through their millisecond value. A null date stays
        // null, which for ENDDATE means open-ended.
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getGeneralPriceList());
        stmt.setShort(index++, obj.getPriceType());
        stmt.setShort(index++, obj.getPriority());
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setLong(index++, sysUserID);
        // The given user and the current time are written on every create and store.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractPriceList obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getAgreed() ? "Y" : "N");
        setRef(stmt, index++, obj.getContract());
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getGeneralPriceList());
        stmt.setShort(index++, obj.getPriceType());
        stmt.setShort(index++, obj.getPriority());
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // STORE ends with the ID in its where clause, so the ID takes the last parameter, number
        // 10.
        stmt.setLong(index, obj.getID());
        // No updated row means no row had this ID, and that is reported as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractPriceList obj) throws Exception {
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
    protected void readRow(ResultSet rs, ContractPriceList obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // A NULL, or any text other than "Y", reads as not agreed.
            obj.setAgreed("Y".equals(rs.getString(2)));
            long contractID = rs.getLong(3);
            // wasNull keeps a NULL key from becoming a reference with ID 0. In that case the
            // object's existing reference is left as it was.
            if (!rs.wasNull()) {
                obj.setContract(new Contract(contractID));
            }
            obj.setEndDate(rs.getDate(4));
            long generalPriceListID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
            }
            // getShort gives 0 when PRICETYPE or PRIORITY is NULL.
            obj.setPriceType(rs.getShort(6));
            obj.setPriority(rs.getShort(7));
            obj.setStartDate(rs.getDate(8));
            obj.setSystemUserID(rs.getLong(9));
            obj.setTimestamp(rs.getTimestamp(10));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractPriceList> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractPriceList> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // An empty where selects every row. values fill its placeholders starting at index 1.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRICELIST_ID, AGREED, CONTRACT_ID, ENDDATE, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICELIST " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractPriceList obj = new ContractPriceList();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // After a failure, the rows read so far are returned, provided handle returns instead
            // of throwing.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractPriceList> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // No criteria, or a null clause from getSQLWhere, means every row, read through
        // selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractPriceList> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRICELIST_ID, AGREED, CONTRACT_ID, ENDDATE, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICELIST where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractPriceList obj = new ContractPriceList();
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
     * All price lists of the contract, grouped by price type and, within each type, ordered by
     * priority.
     */
    public List<ContractPriceList> getAllContractPriceListsForContractID(long contractID) throws ServerArchipelException {
        return selectList("where CONTRACT_ID = ? order by PRICETYPE, PRIORITY", contractID);
    }

    /** The contract's price lists of the price type, each with its general price list (code) loaded. */
    public List<ContractPriceList> getAllGeneralPriceListForContract(int priceType, obvatia.bl.contract.Contract contract) throws ServerArchipelException {
        // Rows arrive by ascending PRIORITY, and this order decides which list
        // getGeneralPriceListForContract falls back to.
        List<ContractPriceList> lists = selectList("where CONTRACT_ID = ? and PRICETYPE = ? order by PRIORITY", contract.getID(), priceType);
        for (ContractPriceList list : lists) {
            if (list.getGeneralPriceList() != null) {
                // Each general price list is loaded through its own delegate, filling in its code.
                // Lists without a general price list are left as read.
                getPersistenceDelegateByPO(obvatia.bl.price.GeneralPriceList.class).loadInfo(list.getGeneralPriceList());
            }
        }
        return lists;
    }

    /**
     * The contract's price list of the price type whose general price list has the contract's code (the list made for the
     * contract), else its first one; only agreed lists when asked. Null when the contract has none.
     */
    public ContractPriceList getGeneralPriceListForContract(int priceType, obvatia.bl.contract.Contract contract, boolean onlyAgreed) throws ServerArchipelException {
        ContractPriceList first = null;
        for (ContractPriceList list : getAllGeneralPriceListForContract(priceType, contract)) {
            // A skipped list cannot be chosen, not even as the fallback.
            if (onlyAgreed && !list.getAgreed()) {
                continue;
            }
            // Example: with contract code C and lists at priority 1 (code A) and priority 2 (code
            // C), the priority 2 list is returned. Had none matched C, the priority 1 list would
            // come back. A contract with a null code always gets the fallback.
            if (list.getGeneralPriceList() != null && contract.getCode() != null && contract.getCode().equals(list.getGeneralPriceList().getCode())) {
                return list;
            }
            if (first == null) {
                first = list;
            }
        }
        // Null when no list passed the agreed filter or the contract has no list of this type.
        return first;
    }

    /** Makes the contract price list run again: it no longer has an end date. */
    public void reactivateContractPriceListForContract(long contractPriceListID) throws ServerArchipelException {
        // With ENDDATE null, getAvailableContractPriceLists counts the list as running for any
        // period that does not end before its STARTDATE.
        execUpdate("update CONTRACTPRICELIST set ENDDATE = null where CONTRACTPRICELIST_ID = ?", contractPriceListID);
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
            // 0 is returned after a failure only if handle returns instead of throwing.
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** The contract price lists that use the general price list. */
    public List<ContractPriceList> getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException {
        // Ordered by start date, across all contracts that reference this general price list.
        return selectList("where GENERALPRICELIST_ID = ? order by STARTDATE", generalPriceListID);
    }

    /** The contract's price lists that overlap the period (an open end when the end date is null). */
    public List<ContractPriceList> getAvailableContractPriceLists(long contractID, java.util.Date startDate, java.util.Date endDate)
            throws ServerArchipelException {
        // startDate must not be null. endDate may be null, which means the period has no end.
        java.sql.Date start = new java.sql.Date(startDate.getTime());
        java.sql.Date end = endDate == null ? null : new java.sql.Date(endDate.getTime());
        // Overlap test: the list must not end before the start and, when an end is given, must not
        // start after it. The cast lets the null end parameter switch the second check off. For a
        // period from day 10 to day 20, a list from 5 to 8 is out, one from 15 with no end is in,
        // and one from 25 to 30 is out. With no period end, the list from 25 is in too.
        return selectList("where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE >= ?) and (cast(? as date) is null or STARTDATE <= ?) order by PRIORITY",
                contractID, start, end, end);
    }

    /** True when a price list of a contract of the customer holds the product. */
    public boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException {
        // Joins the customer's contracts, via CONTRACTCUSTOMER.CUSTOMER_LINK_ID, to their price
        // lists and to the GENERALRENTPRICE rows of each general price list. Only rent prices for
        // the product are checked, and any count above zero gives true.
        return DbUtils.queryLong(0, "select count(*) from CONTRACTPRICELIST cpl, CONTRACTCUSTOMER cc, GENERALRENTPRICE l where cc.CONTRACT_ID = cpl.CONTRACT_ID"
                + " and cc.CUSTOMER_LINK_ID = ? and l.GENERALPRICELIST_ID = cpl.GENERALPRICELIST_ID and l.PRODUCT_ID = ?", customerID, productID) > 0;
    }

    /** Loads the contract price list (and its general price list when withDetails). */
    public void loadContractPriceList(ContractPriceList contractPriceList, boolean withDetails) throws ServerArchipelException {
        // Loads the row by its ID first, so the general price list reference comes from the stored
        // row before any details are loaded.
        loadInfo(contractPriceList);
        // Without details, the general price list stays the bare reference readRow built from its
        // ID.
        if (withDetails && contractPriceList.getGeneralPriceList() != null) {
            getPersistenceDelegateByPO(GeneralPriceList.class).loadInfo(contractPriceList.getGeneralPriceList());
        }
    }
}
