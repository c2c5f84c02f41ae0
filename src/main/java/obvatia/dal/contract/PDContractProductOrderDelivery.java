package obvatia.dal.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractProductOrderDelivery (table CONTRACTPRODUCTORDERDELIVERY). */
@Repository
public class PDContractProductOrderDelivery extends PersistenceDelegate<ContractProductOrderDelivery> {

    public PDContractProductOrderDelivery() {
        this.TABLENAME = "CONTRACTPRODUCTORDERDELIVERY";
        this.CREATE = "insert into CONTRACTPRODUCTORDERDELIVERY (CONTRACTPRODUCTORDERDELIVERY_ID, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, CLEANCOUNT, CODEUNIQUELY, CUSTOMERRELATED, DEEDELIVERYFREQUENCY, DELAYEDEVENEXCHANGE, ONSITEINVENTORYCOUNT, ORDERVIAWEB, RAGGEDITEMACTION, SOILCOUNTMETHOD, STRAIGHTEVENEXCHANGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")";
        this.LOAD = "select CONTRACTPRODUCTORDERDELIVERY_ID, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, CLEANCOUNT, CODEUNIQUELY, CUSTOMERRELATED, DEEDELIVERYFREQUENCY, DELAYEDEVENEXCHANGE, ONSITEINVENTORYCOUNT, ORDERVIAWEB, RAGGEDITEMACTION, SOILCOUNTMETHOD, STRAIGHTEVENEXCHANGE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCTORDERDELIVERY_ID = ?";
        this.STORE = "update CONTRACTPRODUCTORDERDELIVERY set ALLOWRETURNTOSTOCK = ?, AUTOREPLAFTERLIFETIME = ?, AUTOMATICSALES = ?, CLEANCOUNT = ?, CODEUNIQUELY = ?, CUSTOMERRELATED = ?, DEEDELIVERYFREQUENCY = ?, DELAYEDEVENEXCHANGE = ?, ONSITEINVENTORYCOUNT = ?, ORDERVIAWEB = ?, RAGGEDITEMACTION = ?, SOILCOUNTMETHOD = ?, STRAIGHTEVENEXCHANGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTORDERDELIVERY_ID = ?";
        this.REMOVE = "delete from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCTORDERDELIVERY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductOrderDelivery obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTORDERDELIVERY");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setInt(index++, obj.getAllowReturnToStock());
        stmt.setBoolean(index++, obj.getAutoReplAfterLifeTime());
        stmt.setBoolean(index++, obj.getAutomaticSales());
        stmt.setBoolean(index++, obj.getCleanCount());
        stmt.setBoolean(index++, obj.getCodeUniquely());
        stmt.setBoolean(index++, obj.getCustomerRelated());
        stmt.setInt(index++, obj.getDeeDeliveryFrequency());
        stmt.setString(index++, obj.getDelayedEvenExchange());
        stmt.setBoolean(index++, obj.getOnsiteInventoryCount());
        stmt.setBoolean(index++, obj.getOrderViaWeb());
        stmt.setString(index++, obj.getRaggedItemAction());
        stmt.setInt(index++, obj.getSoilCountMethod());
        stmt.setBoolean(index++, obj.getStraightEvenExchange());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductOrderDelivery obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setInt(index++, obj.getAllowReturnToStock());
        stmt.setBoolean(index++, obj.getAutoReplAfterLifeTime());
        stmt.setBoolean(index++, obj.getAutomaticSales());
        stmt.setBoolean(index++, obj.getCleanCount());
        stmt.setBoolean(index++, obj.getCodeUniquely());
        stmt.setBoolean(index++, obj.getCustomerRelated());
        stmt.setInt(index++, obj.getDeeDeliveryFrequency());
        stmt.setString(index++, obj.getDelayedEvenExchange());
        stmt.setBoolean(index++, obj.getOnsiteInventoryCount());
        stmt.setBoolean(index++, obj.getOrderViaWeb());
        stmt.setString(index++, obj.getRaggedItemAction());
        stmt.setInt(index++, obj.getSoilCountMethod());
        stmt.setBoolean(index++, obj.getStraightEvenExchange());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProductOrderDelivery obj) throws Exception {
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
    protected void readRow(ResultSet rs, ContractProductOrderDelivery obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setAllowReturnToStock(rs.getInt(2));
            obj.setAutoReplAfterLifeTime(rs.getBoolean(3));
            obj.setAutomaticSales(rs.getBoolean(4));
            obj.setCleanCount(rs.getBoolean(5));
            obj.setCodeUniquely(rs.getBoolean(6));
            obj.setCustomerRelated(rs.getBoolean(7));
            obj.setDeeDeliveryFrequency(rs.getInt(8));
            obj.setDelayedEvenExchange(rs.getString(9));
            obj.setOnsiteInventoryCount(rs.getBoolean(10));
            obj.setOrderViaWeb(rs.getBoolean(11));
            obj.setRaggedItemAction(rs.getString(12));
            obj.setSoilCountMethod(rs.getInt(13));
            obj.setStraightEvenExchange(rs.getBoolean(14));
            obj.setSystemUserID(rs.getLong(15));
            obj.setTimestamp(rs.getTimestamp(16));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractProductOrderDelivery> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractProductOrderDelivery> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTORDERDELIVERY_ID, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, CLEANCOUNT, CODEUNIQUELY, CUSTOMERRELATED, DEEDELIVERYFREQUENCY, DELAYEDEVENEXCHANGE, ONSITEINVENTORYCOUNT, ORDERVIAWEB, RAGGEDITEMACTION, SOILCOUNTMETHOD, STRAIGHTEVENEXCHANGE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTORDERDELIVERY " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductOrderDelivery obj = new ContractProductOrderDelivery();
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

    public List<ContractProductOrderDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractProductOrderDelivery> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTORDERDELIVERY_ID, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, CLEANCOUNT, CODEUNIQUELY, CUSTOMERRELATED, DEEDELIVERYFREQUENCY, DELAYEDEVENEXCHANGE, ONSITEINVENTORYCOUNT, ORDERVIAWEB, RAGGEDITEMACTION, SOILCOUNTMETHOD, STRAIGHTEVENEXCHANGE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTORDERDELIVERY where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductOrderDelivery obj = new ContractProductOrderDelivery();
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
}
