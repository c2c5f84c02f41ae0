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
        this.CREATE = "insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, CUSTOMER_ID, ENDDATE, EXPIRATIONDATE, FINISHINGMETHOD_ID, PRODUCT_ID, PURCHASEORDERNUMBER, SINGLECUSTOMERPO, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
        this.LOAD = "select CONTRACTPURCHASEORDER_ID, CONTRACT_ID, CUSTOMER_ID, ENDDATE, EXPIRATIONDATE, FINISHINGMETHOD_ID, PRODUCT_ID, PURCHASEORDERNUMBER, SINGLECUSTOMERPO, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?";
        this.STORE = "update CONTRACTPURCHASEORDER set CONTRACT_ID = ?, CUSTOMER_ID = ?, ENDDATE = ?, EXPIRATIONDATE = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, PURCHASEORDERNUMBER = ?, SINGLECUSTOMERPO = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ?";
        this.REMOVE = "delete from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractPurchaseOrder obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPURCHASEORDER");
        int index = 1;
        stmt.setLong(index++, id);
        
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
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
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
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractPurchaseOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException {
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
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    /** The purchase orders of the contract that still run after the end date (given as a date number). */
    public ArrayList<ContractPurchaseOrder> getAllCPOForContractIDAndEndDate(long contractID, long endDateLong) throws ServerArchipelException {
        return new ArrayList<>(selectList("where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?) order by STARTDATE",
                contractID, ABSDateUtils.fromLongToDate(endDateLong)));
    }
}
