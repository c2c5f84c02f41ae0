/*
 * Maps contract product order and delivery settings between ContractProductOrderDelivery objects
 * and the CONTRACTPRODUCTORDERDELIVERY table over the current Transaction's connection. The
 * constructor sets the inherited SQL texts. create and store bind values in exactly the listed
 * column order, and readRow reads the LOAD columns by position in that same order. Yes/no settings
 * travel as Y or N strings and numeric codes as ints. The user and timestamp columns are always
 * set from the caller's user ID and the server clock. A separate lookup by contract product ID
 * returns the return-to-stock value outside the ID-based load.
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
        // Sixteen columns are listed and getParams gets 16. The binding in create follows this
        // list, so a new column must be added to both at the same position.
        this.CREATE = "insert into CONTRACTPRODUCTORDERDELIVERY (CONTRACTPRODUCTORDERDELIVERY_ID, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, CLEANCOUNT, CODEUNIQUELY, CUSTOMERRELATED, DEEDELIVERYFREQUENCY, DELAYEDEVENEXCHANGE, ONSITEINVENTORYCOUNT, ORDERVIAWEB, RAGGEDITEMACTION, SOILCOUNTMETHOD, STRAIGHTEVENEXCHANGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")";
        this.LOAD = "select CONTRACTPRODUCTORDERDELIVERY_ID, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, CLEANCOUNT, CODEUNIQUELY, CUSTOMERRELATED, DEEDELIVERYFREQUENCY, DELAYEDEVENEXCHANGE, ONSITEINVENTORYCOUNT, ORDERVIAWEB, RAGGEDITEMACTION, SOILCOUNTMETHOD, STRAIGHTEVENEXCHANGE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCTORDERDELIVERY_ID = ?";
        // Fifteen set columns come before the key, so store binds sixteen values with the ID last.
        this.STORE = "update CONTRACTPRODUCTORDERDELIVERY set ALLOWRETURNTOSTOCK = ?, AUTOREPLAFTERLIFETIME = ?, AUTOMATICSALES = ?, CLEANCOUNT = ?, CODEUNIQUELY = ?, CUSTOMERRELATED = ?, DEEDELIVERYFREQUENCY = ?, DELAYEDEVENEXCHANGE = ?, ONSITEINVENTORYCOUNT = ?, ORDERVIAWEB = ?, RAGGEDITEMACTION = ?, SOILCOUNTMETHOD = ?, STRAIGHTEVENEXCHANGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTORDERDELIVERY_ID = ?";
        this.REMOVE = "delete from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCTORDERDELIVERY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductOrderDelivery obj, long sysUserID) throws Exception {
        // The key is taken before binding so it can fill the first placeholder and be handed back
        // to the object after the insert.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTORDERDELIVERY");
        int index = 1;
        stmt.setLong(index++, id);
        
        // ALLOWRETURNTOSTOCK, DEEDELIVERYFREQUENCY, DELAYEDEVENEXCHANGE and SOILCOUNTMETHOD are
        // int codes written as they are, while the yes/no settings are written as Y or N.
        stmt.setInt(index++, obj.getAllowReturnToStock());
        stmt.setString(index++, obj.getAutoReplAfterLifeTime() ? "Y" : "N");
        stmt.setString(index++, obj.getAutomaticSales() ? "Y" : "N");
        stmt.setString(index++, obj.getCleanCount() ? "Y" : "N");
        stmt.setString(index++, obj.getCodeUniquely() ? "Y" : "N");
        stmt.setString(index++, obj.getCustomerRelated() ? "Y" : "N");
        stmt.setInt(index++, obj.getDeeDeliveryFrequency());
        stmt.setInt(index++, obj.getDelayedEvenExchange());
        stmt.setString(index++, obj.getOnsiteInventoryCount() ? "Y" : "N");
        stmt.setString(index++, obj.getOrderViaWeb() ? "Y" : "N");
        // RAGGEDITEMACTION is passed as the object's string, so a null value writes SQL NULL.
        stmt.setString(index++, obj.getRaggedItemAction());
        stmt.setInt(index++, obj.getSoilCountMethod());
        stmt.setString(index++, obj.getStraightEvenExchange() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // The last placeholder takes the current server time; index is not advanced since nothing
        // follows.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The ID is set on the object only after execute succeeds.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductOrderDelivery obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setInt(index++, obj.getAllowReturnToStock());
        stmt.setString(index++, obj.getAutoReplAfterLifeTime() ? "Y" : "N");
        stmt.setString(index++, obj.getAutomaticSales() ? "Y" : "N");
        stmt.setString(index++, obj.getCleanCount() ? "Y" : "N");
        stmt.setString(index++, obj.getCodeUniquely() ? "Y" : "N");
        stmt.setString(index++, obj.getCustomerRelated() ? "Y" : "N");
        stmt.setInt(index++, obj.getDeeDeliveryFrequency());
        stmt.setInt(index++, obj.getDelayedEvenExchange());
        stmt.setString(index++, obj.getOnsiteInventoryCount() ? "Y" : "N");
        stmt.setString(index++, obj.getOrderViaWeb() ? "Y" : "N");
        stmt.setString(index++, obj.getRaggedItemAction());
        stmt.setInt(index++, obj.getSoilCountMethod());
        stmt.setString(index++, obj.getStraightEvenExchange() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The ID fills the where placeholder after the fifteen set values.
        stmt.setLong(index, obj.getID());
        // No matching row raises an SQLException with vendor code 1403, so an update of an ID that
        // is not in the table cannot pass unnoticed.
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
            // Binds the ID into the caller's LOAD statement; only the result set is closed here.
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
            // getInt gives 0 for an SQL NULL, so a missing code reads as 0.
            obj.setAllowReturnToStock(rs.getInt(2));
            // Only an exact Y reads as true; N, null or any other text gives false.
            obj.setAutoReplAfterLifeTime("Y".equals(rs.getString(3)));
            obj.setAutomaticSales("Y".equals(rs.getString(4)));
            obj.setCleanCount("Y".equals(rs.getString(5)));
            obj.setCodeUniquely("Y".equals(rs.getString(6)));
            obj.setCustomerRelated("Y".equals(rs.getString(7)));
            obj.setDeeDeliveryFrequency(rs.getInt(8));
            obj.setDelayedEvenExchange(rs.getInt(9));
            obj.setOnsiteInventoryCount("Y".equals(rs.getString(10)));
            obj.setOrderViaWeb("Y".equals(rs.getString(11)));
            obj.setRaggedItemAction(rs.getString(12));
            obj.setSoilCountMethod(rs.getInt(13));
            obj.setStraightEvenExchange("Y".equals(rs.getString(14)));
            obj.setSystemUserID(rs.getLong(15));
            obj.setTimestamp(rs.getTimestamp(16));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractProductOrderDelivery> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractProductOrderDelivery> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text follows a space after the table name, so it must be empty or start
            // with where or order by. Values bind to placeholders from 1 in order.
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
            // Errors are handed to ExceptionHandlerServer; if that returns, the rows read so far
            // come back.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractProductOrderDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, or no clause from getSQLWhere, every row is returned through
        // selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractProductOrderDelivery> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTORDERDELIVERY_ID, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, CLEANCOUNT, CODEUNIQUELY, CUSTOMERRELATED, DEEDELIVERYFREQUENCY, DELAYEDEVENEXCHANGE, ONSITEINVENTORYCOUNT, ORDERVIAWEB, RAGGEDITEMACTION, SOILCOUNTMETHOD, STRAIGHTEVENEXCHANGE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTORDERDELIVERY where " + sqlWhere);
            // Values for the clause come from the same criteria that produced it.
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

    /** The return-to-stock setting of the contract product, 0 when it has none. */
    public int getAllowReturnToStockForContractProduct(long contractProductID) throws ServerArchipelException {
        // The value is fetched by CONTRACTPRODUCT_ID, not by this table's key. Math.max turns a
        // negative result into 0 before it is narrowed to int, so -1 gives 0 and 2 stays 2.
        return (int) Math.max(0, DbUtils.queryLong(0, "select ALLOWRETURNTOSTOCK from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?",
                contractProductID));
    }
}
