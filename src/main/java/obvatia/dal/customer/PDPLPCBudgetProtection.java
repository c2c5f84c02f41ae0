/*
 * Maps budget protection settings between PLPCBudgetProtection objects and the
 * PLPCBUDGETPROTECTION table. The constructor fixes the SQL texts that the PersistenceDelegate
 * base class prepares, and create, store and loadInfo only bind parameters to those prepared
 * statements and run them. Every read goes through readRow, so the twelve columns of the LOAD
 * select, the two list selects and readRow must all keep the same column order. Flags are stored
 * as "Y"/"N", and each write stamps the row with the calling system user and the current time.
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
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of PLPCBudgetProtection (table PLPCBUDGETPROTECTION). */
@Repository
public class PDPLPCBudgetProtection extends PersistenceDelegate<PLPCBudgetProtection> {

    public PDPLPCBudgetProtection() {
        this.TABLENAME = "PLPCBUDGETPROTECTION";
        // getParams(12) supplies one placeholder per listed column; the count must change whenever
        // a column is added to or removed from this insert.
        this.CREATE = "insert into PLPCBUDGETPROTECTION (PLPCBUDGETPROTECTION_ID, GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, MBYOPERCENTAGE, MATERIALLOSSPERCENTAGE, MMPSPECIFICPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
        this.LOAD = "select PLPCBUDGETPROTECTION_ID, GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, MBYOPERCENTAGE, MATERIALLOSSPERCENTAGE, MMPSPECIFICPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from PLPCBUDGETPROTECTION where PLPCBUDGETPROTECTION_ID = ?";
        this.STORE = "update PLPCBUDGETPROTECTION set GARMENTEMBLEM = ?, GARMENTLOSS = ?, GARMENTLOSSPERCENTAGE = ?, GARMENTMAINTENANCE = ?, GARMENTREPAIR = ?, GARMENTSETUP = ?, MBYOPERCENTAGE = ?, MATERIALLOSSPERCENTAGE = ?, MMPSPECIFICPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLPCBUDGETPROTECTION_ID = ?";
        this.REMOVE = "delete from PLPCBUDGETPROTECTION where PLPCBUDGETPROTECTION_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, PLPCBudgetProtection obj, long sysUserID) throws Exception {
        // The new key is obtained on the connection of the current Transaction before anything is
        // bound, and it is written into the object only after the insert has run.
        long id = getTableNextID(Transaction.getConnection(), "PLPCBUDGETPROTECTION");
        int index = 1;
        // Parameters are bound by position, so the order must match the column list in CREATE: 1
        // is the ID, 2 to 10 are the settings, 11 is the user and 12 is the timestamp.
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.isGarmentEmblem() ? "Y" : "N");
        stmt.setString(index++, obj.isGarmentLoss() ? "Y" : "N");
        stmt.setInt(index++, obj.getGarmentLossPercentage());
        stmt.setString(index++, obj.isGarmentMaintenance() ? "Y" : "N");
        stmt.setString(index++, obj.isGarmentRepair() ? "Y" : "N");
        stmt.setString(index++, obj.isGarmentSetup() ? "Y" : "N");
        stmt.setInt(index++, obj.getMBYOPercentage());
        stmt.setInt(index++, obj.getMaterialLossPercentage());
        stmt.setInt(index++, obj.getMmpSpecificPercentage());
        stmt.setLong(index++, sysUserID);
        // Only the last parameter skips the increment, so index is 12 here.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, PLPCBudgetProtection obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.isGarmentEmblem() ? "Y" : "N");
        stmt.setString(index++, obj.isGarmentLoss() ? "Y" : "N");
        stmt.setInt(index++, obj.getGarmentLossPercentage());
        stmt.setString(index++, obj.isGarmentMaintenance() ? "Y" : "N");
        stmt.setString(index++, obj.isGarmentRepair() ? "Y" : "N");
        stmt.setString(index++, obj.isGarmentSetup() ? "Y" : "N");
        stmt.setInt(index++, obj.getMBYOPercentage());
        stmt.setInt(index++, obj.getMaterialLossPercentage());
        stmt.setInt(index++, obj.getMmpSpecificPercentage());
        stmt.setLong(index++, sysUserID);
        // STORE lists the key last, so the timestamp takes parameter 11 and the ID takes parameter
        // 12.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // An update that matches no row means no row has this ID, and that is reported as an
        // SQLException with vendor code 1403 rather than silently ignored.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PLPCBudgetProtection obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // LOAD has a single placeholder, which is the ID.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises the same vendor code 1403 as a store that matches no row.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, PLPCBudgetProtection obj) throws SQLException {
            // Flag columns are true only for exactly "Y", so NULL or any other text reads as
            // false; under JDBC, a NULL in an int or long column reads as 0.
            obj.setID(rs.getLong(1));
            obj.setGarmentEmblem("Y".equals(rs.getString(2)));
            obj.setGarmentLoss("Y".equals(rs.getString(3)));
            obj.setGarmentLossPercentage(rs.getInt(4));
            obj.setGarmentMaintenance("Y".equals(rs.getString(5)));
            obj.setGarmentRepair("Y".equals(rs.getString(6)));
            obj.setGarmentSetup("Y".equals(rs.getString(7)));
            obj.setMBYOPercentage(rs.getInt(8));
            obj.setMaterialLossPercentage(rs.getInt(9));
            obj.setMmpSpecificPercentage(rs.getInt(10));
            obj.setSystemUserID(rs.getLong(11));
            obj.setTimestamp(rs.getTimestamp(12));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<PLPCBudgetProtection> selectList(String where, Object... values) throws ServerArchipelException {
        List<PLPCBudgetProtection> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended to the select as given, so it must begin with "where" or
            // be empty, and its placeholders are filled from values in order, starting at 1.
            stmt = Transaction.getConnection().prepareStatement("select PLPCBUDGETPROTECTION_ID, GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, MBYOPERCENTAGE, MATERIALLOSSPERCENTAGE, MMPSPECIFICPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from PLPCBUDGETPROTECTION " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PLPCBudgetProtection obj = new PLPCBudgetProtection();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // When the handler returns instead of throwing, the caller receives the rows that were
            // read before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<PLPCBudgetProtection> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Without criteria, or when they produce no where clause, every row of the table is
        // returned.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<PLPCBudgetProtection> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PLPCBUDGETPROTECTION_ID, GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, MBYOPERCENTAGE, MATERIALLOSSPERCENTAGE, MMPSPECIFICPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from PLPCBUDGETPROTECTION where " + sqlWhere);
            // doBindVariables fills the placeholders of the clause that getSQLWhere built from the
            // same criteria, so both calls must use the same sc.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                PLPCBudgetProtection obj = new PLPCBudgetProtection();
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

    /** The budget protection settings of the product list line, null when it has none. */
    public PLPCBudgetProtection getPLPCBudgetProtection(long plpcID) throws ServerArchipelException {
        // The query has no order by, so when several rows match it is not defined which one is
        // returned.
        List<PLPCBudgetProtection> list = selectList("where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
        return list.isEmpty() ? null : list.get(0);
    }
}
