/*
 * Persists ContractsPerCustomer, a per-customer contract record of 34 columns, using the same
 * pattern: SQL text from the constructor, create and store binding in column order, and readRow
 * mapping the select back for loadInfo, selectList and getCollection. Flags are written as Y or N
 * and dates as java.sql.Date. References to customers, competitors and reasons are written as
 * their IDs through setRef, or as SQL NULL when absent. The lookup methods build where clauses for
 * selectList to find the contract a customer has active on a date, and storeAll routes new
 * contracts to create and existing ones to store.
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
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractsPerCustomer (table CONTRACTSPERCUSTOMER). */
@Repository
public class PDContractsPerCustomer extends PersistenceDelegate<ContractsPerCustomer> {

    /**
     * CREATE lists the ID plus 33 data columns, 34 in all, which matches getParams(34). STORE sets
     * the same 33 columns and takes the ID as its 34th parameter for the where clause.
     */
    public PDContractsPerCustomer() {
        this.TABLENAME = "CONTRACTSPERCUSTOMER";
        this.CREATE = "insert into CONTRACTSPERCUSTOMER (CONTRACTSPERCUSTOMER_ID, ACCOUNTMANAGER, ANNIVERSARYPRICEADJ, CODE, COMMISSIONPAYABLEACCMNGR, COMMISSIONPAYABLESALES, CONTINUESERVICE, CONTRACTDOCUMENT, CPIBASED, CUSTOMER_ID, DATEACTIVE, DATEINACTIVE, ESTIMATEDWEEKLYSALES, FIXEDIMAGECAREPERC, FIXEDRENTPERC, FIXEDREPLACEPERC, FIXEDSALESPERC, FIXEDSPECCHARGEPERC, FIXEDWASHPERC, FIXEDWEIGHTPERC, GAINCOMPETITOR_ID, GAINREASON_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, NEXTANNIVERSARYDATE, PRICEUPDATEMETHOD, PURCHASEORDER, PURCHASEORDEREXPIRATIONDATE, PURCHASEORDERVALUE, SALESPERSON, SIGNDATE, SIGNALINGWEEKS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(34) + ")";
        this.LOAD = "select CONTRACTSPERCUSTOMER_ID, ACCOUNTMANAGER, ANNIVERSARYPRICEADJ, CODE, COMMISSIONPAYABLEACCMNGR, COMMISSIONPAYABLESALES, CONTINUESERVICE, CONTRACTDOCUMENT, CPIBASED, CUSTOMER_ID, DATEACTIVE, DATEINACTIVE, ESTIMATEDWEEKLYSALES, FIXEDIMAGECAREPERC, FIXEDRENTPERC, FIXEDREPLACEPERC, FIXEDSALESPERC, FIXEDSPECCHARGEPERC, FIXEDWASHPERC, FIXEDWEIGHTPERC, GAINCOMPETITOR_ID, GAINREASON_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, NEXTANNIVERSARYDATE, PRICEUPDATEMETHOD, PURCHASEORDER, PURCHASEORDEREXPIRATIONDATE, PURCHASEORDERVALUE, SALESPERSON, SIGNDATE, SIGNALINGWEEKS, SYSTEMUSER_ID, TIMESTAMP from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ?";
        this.STORE = "update CONTRACTSPERCUSTOMER set ACCOUNTMANAGER = ?, ANNIVERSARYPRICEADJ = ?, CODE = ?, COMMISSIONPAYABLEACCMNGR = ?, COMMISSIONPAYABLESALES = ?, CONTINUESERVICE = ?, CONTRACTDOCUMENT = ?, CPIBASED = ?, CUSTOMER_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, ESTIMATEDWEEKLYSALES = ?, FIXEDIMAGECAREPERC = ?, FIXEDRENTPERC = ?, FIXEDREPLACEPERC = ?, FIXEDSALESPERC = ?, FIXEDSPECCHARGEPERC = ?, FIXEDWASHPERC = ?, FIXEDWEIGHTPERC = ?, GAINCOMPETITOR_ID = ?, GAINREASON_ID = ?, LOSTCOMPETITOR_ID = ?, LOSTREASON_ID = ?, NEXTANNIVERSARYDATE = ?, PRICEUPDATEMETHOD = ?, PURCHASEORDER = ?, PURCHASEORDEREXPIRATIONDATE = ?, PURCHASEORDERVALUE = ?, SALESPERSON = ?, SIGNDATE = ?, SIGNALINGWEEKS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTSPERCUSTOMER_ID = ?";
        this.REMOVE = "delete from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractsPerCustomer obj, long sysUserID) throws Exception {
        // The key is taken first because it fills parameter 1. The object gets it only after the
        // insert has succeeded.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTSPERCUSTOMER");
        int index = 1;
        stmt.setLong(index++, id);
        
        // The account manager is bound through DbUtils.idOf with setObject, while the other
        // references go through setRef. readRow reads it back as an Employee with that ID.
        stmt.setObject(index++, DbUtils.idOf(obj.getAccountManager()));
        stmt.setInt(index++, obj.getAnniversaryPriceAdj());
        stmt.setString(index++, obj.getCode());
        // Each boolean is stored as the string Y or N. readRow turns only Y back into true, so any
        // other stored value, or NULL, reads as false.
        stmt.setString(index++, obj.getCommissionPayableAccMngr() ? "Y" : "N");
        stmt.setString(index++, obj.getCommissionPayableSales() ? "Y" : "N");
        stmt.setString(index++, obj.getContinueService() ? "Y" : "N");
        stmt.setString(index++, obj.getContractDocument());
        stmt.setString(index++, obj.getCpiBased() ? "Y" : "N");
        setRef(stmt, index++, obj.getCustomer());
        // Each java.util.Date is converted through its millisecond value, and a null date binds
        // SQL NULL.
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        // The int fields are always bound as numbers, so these columns never receive NULL from
        // this method.
        stmt.setInt(index++, obj.getEstimatedWeeklySales());
        stmt.setInt(index++, obj.getFixedImageCarePerc());
        stmt.setInt(index++, obj.getFixedRentPerc());
        stmt.setInt(index++, obj.getFixedReplacePerc());
        stmt.setInt(index++, obj.getFixedSalesPerc());
        stmt.setInt(index++, obj.getFixedSpecChargePerc());
        stmt.setInt(index++, obj.getFixedWashPerc());
        stmt.setInt(index++, obj.getFixedWeightPerc());
        // setRef writes NULL for an absent competitor or reason and the object's ID otherwise.
        setRef(stmt, index++, obj.getGainCompetitor());
        setRef(stmt, index++, obj.getGainReason());
        setRef(stmt, index++, obj.getLostCompetitor());
        setRef(stmt, index++, obj.getLostReason());
        stmt.setDate(index++, obj.getNextAnniversaryDate() == null ? null : new java.sql.Date(obj.getNextAnniversaryDate().getTime()));
        stmt.setInt(index++, obj.getPriceUpdateMethod());
        stmt.setString(index++, obj.getPurchaseOrder());
        stmt.setDate(index++, obj.getPurchaseOrderExpirationDate() == null ? null : new java.sql.Date(obj.getPurchaseOrderExpirationDate().getTime()));
        stmt.setInt(index++, obj.getPurchaseOrderValue());
        stmt.setString(index++, obj.getSalesPerson());
        stmt.setDate(index++, obj.getSignDate() == null ? null : new java.sql.Date(obj.getSignDate().getTime()));
        stmt.setInt(index++, obj.getSignalingWeeks());
        stmt.setLong(index++, sysUserID);
        // This is the 34th and last parameter, so index is not advanced.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractsPerCustomer obj, long sysUserID) throws Exception {
        int index = 1;
        
        // Same order as in create but without the leading ID, which is bound last for the where
        // clause. The two methods must be kept in step.
        stmt.setObject(index++, DbUtils.idOf(obj.getAccountManager()));
        stmt.setInt(index++, obj.getAnniversaryPriceAdj());
        stmt.setString(index++, obj.getCode());
        stmt.setString(index++, obj.getCommissionPayableAccMngr() ? "Y" : "N");
        stmt.setString(index++, obj.getCommissionPayableSales() ? "Y" : "N");
        stmt.setString(index++, obj.getContinueService() ? "Y" : "N");
        stmt.setString(index++, obj.getContractDocument());
        stmt.setString(index++, obj.getCpiBased() ? "Y" : "N");
        setRef(stmt, index++, obj.getCustomer());
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        stmt.setInt(index++, obj.getEstimatedWeeklySales());
        stmt.setInt(index++, obj.getFixedImageCarePerc());
        stmt.setInt(index++, obj.getFixedRentPerc());
        stmt.setInt(index++, obj.getFixedReplacePerc());
        stmt.setInt(index++, obj.getFixedSalesPerc());
        stmt.setInt(index++, obj.getFixedSpecChargePerc());
        stmt.setInt(index++, obj.getFixedWashPerc());
        stmt.setInt(index++, obj.getFixedWeightPerc());
        setRef(stmt, index++, obj.getGainCompetitor());
        setRef(stmt, index++, obj.getGainReason());
        setRef(stmt, index++, obj.getLostCompetitor());
        setRef(stmt, index++, obj.getLostReason());
        stmt.setDate(index++, obj.getNextAnniversaryDate() == null ? null : new java.sql.Date(obj.getNextAnniversaryDate().getTime()));
        stmt.setInt(index++, obj.getPriceUpdateMethod());
        stmt.setString(index++, obj.getPurchaseOrder());
        stmt.setDate(index++, obj.getPurchaseOrderExpirationDate() == null ? null : new java.sql.Date(obj.getPurchaseOrderExpirationDate().getTime()));
        stmt.setInt(index++, obj.getPurchaseOrderValue());
        stmt.setString(index++, obj.getSalesPerson());
        stmt.setDate(index++, obj.getSignDate() == null ? null : new java.sql.Date(obj.getSignDate().getTime()));
        stmt.setInt(index++, obj.getSignalingWeeks());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No matching row raises an SQLException with vendor code 1403 rather than passing
        // silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractsPerCustomer obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The ID must already be set. Only the result set is closed, because the statement
            // belongs to the caller.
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
    protected void readRow(ResultSet rs, ContractsPerCustomer obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong returns 0 for SQL NULL, so wasNull decides between no account manager and an
            // Employee reference.
            long accountManagerID = rs.getLong(2);
            obj.setAccountManager(rs.wasNull() ? null : new obvatia.bl.plant.Employee(accountManagerID));
            obj.setAnniversaryPriceAdj(rs.getInt(3));
            obj.setCode(rs.getString(4));
            obj.setCommissionPayableAccMngr("Y".equals(rs.getString(5)));
            obj.setCommissionPayableSales("Y".equals(rs.getString(6)));
            obj.setContinueService("Y".equals(rs.getString(7)));
            obj.setContractDocument(rs.getString(8));
            obj.setCpiBased("Y".equals(rs.getString(9)));
            long customerID = rs.getLong(10);
            // When the customer column is NULL, the object's customer is left as it was rather
            // than cleared. The competitor and reason references below work the same way, unlike
            // the account manager, which is set to null.
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setDateActive(rs.getDate(11));
            obj.setDateInactive(rs.getDate(12));
            // Integer columns read as 0 when they are NULL.
            obj.setEstimatedWeeklySales(rs.getInt(13));
            obj.setFixedImageCarePerc(rs.getInt(14));
            obj.setFixedRentPerc(rs.getInt(15));
            obj.setFixedReplacePerc(rs.getInt(16));
            obj.setFixedSalesPerc(rs.getInt(17));
            obj.setFixedSpecChargePerc(rs.getInt(18));
            obj.setFixedWashPerc(rs.getInt(19));
            obj.setFixedWeightPerc(rs.getInt(20));
            long gainCompetitorID = rs.getLong(21);
            if (!rs.wasNull()) {
                obj.setGainCompetitor(new Competitor(gainCompetitorID));
            }
            long gainReasonID = rs.getLong(22);
            if (!rs.wasNull()) {
                obj.setGainReason(new GainLostReason(gainReasonID));
            }
            long lostCompetitorID = rs.getLong(23);
            if (!rs.wasNull()) {
                obj.setLostCompetitor(new Competitor(lostCompetitorID));
            }
            long lostReasonID = rs.getLong(24);
            if (!rs.wasNull()) {
                obj.setLostReason(new GainLostReason(lostReasonID));
            }
            obj.setNextAnniversaryDate(rs.getDate(25));
            obj.setPriceUpdateMethod(rs.getInt(26));
            obj.setPurchaseOrder(rs.getString(27));
            obj.setPurchaseOrderExpirationDate(rs.getDate(28));
            obj.setPurchaseOrderValue(rs.getInt(29));
            obj.setSalesPerson(rs.getString(30));
            obj.setSignDate(rs.getDate(31));
            obj.setSignalingWeeks(rs.getInt(32));
            // Positions 33 and 34 close the list; any change to the select lists must shift these
            // numbers with it.
            obj.setSystemUserID(rs.getLong(33));
            obj.setTimestamp(rs.getTimestamp(34));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractsPerCustomer> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractsPerCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // This column list must stay identical to LOAD and to the one in getCollection,
            // because readRow reads by position. where must be empty or start with the keyword
            // where.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTSPERCUSTOMER_ID, ACCOUNTMANAGER, ANNIVERSARYPRICEADJ, CODE, COMMISSIONPAYABLEACCMNGR, COMMISSIONPAYABLESALES, CONTINUESERVICE, CONTRACTDOCUMENT, CPIBASED, CUSTOMER_ID, DATEACTIVE, DATEINACTIVE, ESTIMATEDWEEKLYSALES, FIXEDIMAGECAREPERC, FIXEDRENTPERC, FIXEDREPLACEPERC, FIXEDSALESPERC, FIXEDSPECCHARGEPERC, FIXEDWASHPERC, FIXEDWEIGHTPERC, GAINCOMPETITOR_ID, GAINREASON_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, NEXTANNIVERSARYDATE, PRICEUPDATEMETHOD, PURCHASEORDER, PURCHASEORDEREXPIRATIONDATE, PURCHASEORDERVALUE, SALESPERSON, SIGNDATE, SIGNALINGWEEKS, SYSTEMUSER_ID, TIMESTAMP from CONTRACTSPERCUSTOMER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractsPerCustomer obj = new ContractsPerCustomer();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Errors are handed to ExceptionHandlerServer.handle, and the finally block closes
            // both the result set and the statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractsPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Without criteria, or when the criteria yield no clause, every contract of every customer
        // is returned.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractsPerCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTSPERCUSTOMER_ID, ACCOUNTMANAGER, ANNIVERSARYPRICEADJ, CODE, COMMISSIONPAYABLEACCMNGR, COMMISSIONPAYABLESALES, CONTINUESERVICE, CONTRACTDOCUMENT, CPIBASED, CUSTOMER_ID, DATEACTIVE, DATEINACTIVE, ESTIMATEDWEEKLYSALES, FIXEDIMAGECAREPERC, FIXEDRENTPERC, FIXEDREPLACEPERC, FIXEDSALESPERC, FIXEDSPECCHARGEPERC, FIXEDWASHPERC, FIXEDWEIGHTPERC, GAINCOMPETITOR_ID, GAINREASON_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, NEXTANNIVERSARYDATE, PRICEUPDATEMETHOD, PURCHASEORDER, PURCHASEORDEREXPIRATIONDATE, PURCHASEORDERVALUE, SALESPERSON, SIGNDATE, SIGNALINGWEEKS, SYSTEMUSER_ID, TIMESTAMP from CONTRACTSPERCUSTOMER where " + sqlWhere);
            // Binds the values for the placeholders that getSQLWhere produced from the same
            // criteria.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractsPerCustomer obj = new ContractsPerCustomer();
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
        // The NULL is typed NUMERIC to match the ID columns it fills.
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The customer's contract that is active today and started last, null when there is none. */
    public ContractsPerCustomer getYoungestAndActiveContract(long customerID) throws ServerArchipelException {
        // A contract counts as active today when it started on or before today and either has no
        // end date or ends today or later. Descending DATEACTIVE puts the latest start first.
        // Example: of two open contracts starting on the 1st and the 15th, the one from the 15th
        // is returned.
        List<ContractsPerCustomer> list = selectList("where CUSTOMER_ID = ? and DATEACTIVE <= current_date"
                + " and (DATEINACTIVE is null or DATEINACTIVE >= current_date) order by DATEACTIVE desc", customerID);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The customer's contract (old style, per customer) active on the date, or null. */
    public PersistentObject getActiveContract(long customerID, java.util.Date date) throws ServerArchipelException {
        // Here the end date is exclusive: a contract whose DATEINACTIVE equals date is not active
        // on that date, while getYoungestAndActiveContract still counts it on its last day. date
        // must not be null, since getTime is called on it.
        java.sql.Date d = new java.sql.Date(date.getTime());
        List<ContractsPerCustomer> list = selectList("where CUSTOMER_ID = ? and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE > ?) order by DATEACTIVE desc",
                customerID, d, d);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Code and description of that contract, or null. */
    public DTOCode getActiveContractInfoForCustomerId(long customerID, java.util.Date date) throws ServerArchipelException {
        // The cast holds because getActiveContract returns either null or an element of a list
        // that selectList built from ContractsPerCustomer objects.
        ContractsPerCustomer contract = (ContractsPerCustomer) getActiveContract(customerID, date);
        // The contract code is passed for both text arguments of DTOCode.
        return contract == null ? null : new DTOCode(contract.getID(), contract.getCode(), contract.getCode());
    }

    public List<ContractsPerCustomer> loadAll(long customerID) throws ServerArchipelException {
        // Returns all of the customer's contracts, active or not, with the earliest start first.
        return selectList("where CUSTOMER_ID = ? order by DATEACTIVE", customerID);
    }

    /** Stores the customer's contracts: new ones (ID <= 0) are created for the customer, the others updated. */
    public void storeAll(long customerID, List contracts) throws ServerArchipelException {
        // A null list stores nothing. An element that is not a ContractsPerCustomer fails the cast
        // with a ClassCastException.
        if (contracts == null) {
            return;
        }
        for (Object o : contracts) {
            ContractsPerCustomer contract = (ContractsPerCustomer) o;
            // An ID of zero or less marks an unsaved contract, which is tied to customerID before
            // the insert. Existing contracts are updated with whatever customer they already hold.
            if (contract.getID() <= 0) {
                contract.setCustomer(new Customer(customerID));
                create(contract);
            } else {
                store(contract);
            }
        }
    }
}
