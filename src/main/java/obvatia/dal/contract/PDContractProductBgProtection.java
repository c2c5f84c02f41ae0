/*
 * Persists the budget protection settings of contract products in CONTRACTPRODUCTBGPROTECTION. The
 * constructor sets the SQL texts, create and store bind the garment flags as Y or N and the
 * percentages as ints, and loadInfo, selectList and getCollection map rows back through readRow.
 * The has methods answer by counting a contract product's rows that have a given setting, so they
 * return true when any one matching row has it.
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
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractProductBgProtection (table CONTRACTPRODUCTBGPROTECTION). */
@Repository
public class PDContractProductBgProtection extends PersistenceDelegate<ContractProductBgProtection> {

    /**
     * There are twelve columns, hence getParams(12), and create, store and readRow all depend on
     * this exact column order.
     */
    public PDContractProductBgProtection() {
        this.TABLENAME = "CONTRACTPRODUCTBGPROTECTION";
        this.CREATE = "insert into CONTRACTPRODUCTBGPROTECTION (CONTRACTPRODUCTBGPROTECTION_ID, GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, MBYOPERCENTAGE, MLPSPECIFICPERCENTAGE, MMPSPECIFICPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
        this.LOAD = "select CONTRACTPRODUCTBGPROTECTION_ID, GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, MBYOPERCENTAGE, MLPSPECIFICPERCENTAGE, MMPSPECIFICPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCTBGPROTECTION_ID = ?";
        this.STORE = "update CONTRACTPRODUCTBGPROTECTION set GARMENTEMBLEM = ?, GARMENTLOSS = ?, GARMENTLOSSPERCENTAGE = ?, GARMENTMAINTENANCE = ?, GARMENTREPAIR = ?, GARMENTSETUP = ?, MBYOPERCENTAGE = ?, MLPSPECIFICPERCENTAGE = ?, MMPSPECIFICPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTBGPROTECTION_ID = ?";
        this.REMOVE = "delete from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCTBGPROTECTION_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductBgProtection obj, long sysUserID) throws Exception {
        // The ID comes first so that it can be bound as parameter 1 and later set on the object.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTBGPROTECTION");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Each garment flag is written as Y or N, and only Y reads back as true.
        stmt.setString(index++, obj.getGarmentEmblem() ? "Y" : "N");
        stmt.setString(index++, obj.getGarmentLoss() ? "Y" : "N");
        // Percentages are whole numbers bound with setInt.
        stmt.setInt(index++, obj.getGarmentLossPercentage());
        stmt.setString(index++, obj.getGarmentMaintenance() ? "Y" : "N");
        stmt.setString(index++, obj.getGarmentRepair() ? "Y" : "N");
        stmt.setString(index++, obj.getGarmentSetup() ? "Y" : "N");
        stmt.setInt(index++, obj.getMBYOPercentage());
        stmt.setInt(index++, obj.getMLPSpecificPercentage());
        stmt.setInt(index++, obj.getMmpSpecificPercentage());
        stmt.setLong(index++, sysUserID);
        // The current time is bound as the 12th and last parameter in place of the object's own
        // timestamp.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The ID is set only after execute returns, so a failed insert leaves the object without
        // one.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductBgProtection obj, long sysUserID) throws Exception {
        // Store binds the nine settings and the system user in create's order without the ID, then
        // the timestamp, and finally the ID as parameter 12 for the where clause.
        int index = 1;
        
        stmt.setString(index++, obj.getGarmentEmblem() ? "Y" : "N");
        stmt.setString(index++, obj.getGarmentLoss() ? "Y" : "N");
        stmt.setInt(index++, obj.getGarmentLossPercentage());
        stmt.setString(index++, obj.getGarmentMaintenance() ? "Y" : "N");
        stmt.setString(index++, obj.getGarmentRepair() ? "Y" : "N");
        stmt.setString(index++, obj.getGarmentSetup() ? "Y" : "N");
        stmt.setInt(index++, obj.getMBYOPercentage());
        stmt.setInt(index++, obj.getMLPSpecificPercentage());
        stmt.setInt(index++, obj.getMmpSpecificPercentage());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // When no row was updated, the ID does not exist, and a SQLException with vendor code 1403
        // is thrown.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProductBgProtection obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The ID is the only LOAD parameter, and a missing row raises the same SQLException as
            // store.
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
    protected void readRow(ResultSet rs, ContractProductBgProtection obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // Only Y reads as true, so null or any other value gives false.
            obj.setGarmentEmblem("Y".equals(rs.getString(2)));
            obj.setGarmentLoss("Y".equals(rs.getString(3)));
            // A null percentage reads as 0 because getInt returns 0 for null.
            obj.setGarmentLossPercentage(rs.getInt(4));
            obj.setGarmentMaintenance("Y".equals(rs.getString(5)));
            obj.setGarmentRepair("Y".equals(rs.getString(6)));
            obj.setGarmentSetup("Y".equals(rs.getString(7)));
            obj.setMBYOPercentage(rs.getInt(8));
            obj.setMLPSpecificPercentage(rs.getInt(9));
            obj.setMmpSpecificPercentage(rs.getInt(10));
            // A null system user reads as 0.
            obj.setSystemUserID(rs.getLong(11));
            obj.setTimestamp(rs.getTimestamp(12));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractProductBgProtection> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractProductBgProtection> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended as given, with values bound from parameter 1, and an
            // empty string selects all rows.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTBGPROTECTION_ID, GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, MBYOPERCENTAGE, MLPSPECIFICPERCENTAGE, MMPSPECIFICPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBGPROTECTION " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductBgProtection obj = new ContractProductBgProtection();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractProductBgProtection> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, or no where text built from them, all rows are read through
        // selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractProductBgProtection> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTBGPROTECTION_ID, GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, MBYOPERCENTAGE, MLPSPECIFICPERCENTAGE, MMPSPECIFICPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBGPROTECTION where " + sqlWhere);
            // doBindVariables has to fill the placeholders in the order in which getSQLWhere wrote
            // them.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductBgProtection obj = new ContractProductBgProtection();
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
     * Counts the contract product's rows that have the column set to Y, giving true for at least
     * one and false for none. The column name is concatenated into the SQL, and the callers below
     * pass only fixed names.
     */
    private boolean flag(String column, long contractProductID) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ? and " + column + " = 'Y'",
                contractProductID) > 0;
    }

    /**
     * A contract product with no protection row gives false.
     */
    public boolean hasGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException {
        return flag("GARMENTLOSS", contractProductID);
    }

    public boolean hasGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException {
        return flag("GARMENTMAINTENANCE", contractProductID);
    }

    /** True when the contract product charges a merchandise buyout (a buyout percentage above 0). */
    public boolean hasMBYOForContractProduct(long contractProductID) throws ServerArchipelException {
        // Only a percentage above 0 counts, so 0 or null gives false.
        return DbUtils.queryLong(0, "select count(*) from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ? and MBYOPERCENTAGE > 0", contractProductID) > 0;
    }
}
