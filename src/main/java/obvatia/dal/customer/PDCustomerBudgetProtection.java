/*
 * Maps a customer's budget protection settings to one row of CUSTOMERBUDGETPROTECTION whose key is
 * the customer's own id, so create binds the id the object already holds instead of drawing a new
 * one. The statements handed to create, store and loadInfo are expected to come from CREATE, STORE
 * and LOAD, and those methods bind in the parameter order of that SQL. values() gives the ten
 * non-key columns in one shared order for insert and update, and read() maps a row back for both
 * loadInfo and select. removeProtectionSetupsForPLPCAndDIP clears one chosen flag in two related
 * tables for all of one customer's product lines and distribution points.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the customer's budget protection (table CUSTOMERBUDGETPROTECTION, keyed by CUSTOMER_ID). */
@Repository
public class PDCustomerBudgetProtection extends PersistenceDelegate<CustomerBudgetProtection> {

    /**
     * The order here is binding: create puts CUSTOMER_ID at 1 and values() at 2 to 11, and read()
     * fetches columns 1 to 11 by position, so a column moved here must move in both.
     */
    private static final String FIELDS = "CUSTOMER_ID, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, GARMENTEMBLEM, MATERIALMAINTENANCEPERCENTAGE, MATERIALLOSSPERCENTAGE, MBYOPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";

    public PDCustomerBudgetProtection() {
        TABLENAME = "CUSTOMERBUDGETPROTECTION";
        CREATE = "insert into CUSTOMERBUDGETPROTECTION (" + FIELDS + ") values (" + getParams(11) + ")";
        // The key comes last, after the ten columns in values() order, so store binds values() at
        // 1 to 10 and the ID at 11.
        STORE = "update CUSTOMERBUDGETPROTECTION set GARMENTSETUP = ?, GARMENTMAINTENANCE = ?, GARMENTLOSS = ?, GARMENTREPAIR = ?, GARMENTEMBLEM = ?, MATERIALMAINTENANCEPERCENTAGE = ?, MATERIALLOSSPERCENTAGE = ?, MBYOPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
        LOAD = "select " + FIELDS + " from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ?";
        REMOVE = "delete from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(CustomerBudgetProtection obj, long sysUserID) {
        // Flags are written as "Y" or "N", and read() takes anything but "Y", null included, as
        // false. SYSTEMUSER_ID comes from the caller's sysUserID and the timestamp is the local
        // time of the call, so every create and store restamps the row.
        return new Object[] {obj.isGarmentSetup() ? "Y" : "N",
                obj.isGarmentMaintenance() ? "Y" : "N",
                obj.isGarmentLoss() ? "Y" : "N",
                obj.isGarmentRepair() ? "Y" : "N",
                obj.isGarmentEmblem() ? "Y" : "N",
                obj.getMaterialMaintenancePercentage(),
                obj.getMaterialLossPercentage(),
                obj.getMBYOPercentage(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, CustomerBudgetProtection obj, long sysUserID) throws Exception {
        // The caller must set the object's ID to the customer's id before create, because whatever
        // the ID holds becomes CUSTOMER_ID.
        long id = obj.getID(); // keyed by the owner ID that the caller set
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // The offset is 2 because parameter 1 is the key: values[0], the set-up flag, goes to
            // 2 and values[9], the timestamp, goes to 11.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerBudgetProtection obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        stmt.setLong(values.length + 1, obj.getID());
        // Zero updated rows means no row exists for the customer, and this is reported as an
        // SQLException with vendor code 1403 instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerBudgetProtection obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            // Only the result set is closed here, because the statement was handed in and stays
            // with the caller.
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, CustomerBudgetProtection obj) throws SQLException {
        obj.setID(rs.getLong(1));
        obj.setGarmentSetup("Y".equals(rs.getString(2)));
        obj.setGarmentMaintenance("Y".equals(rs.getString(3)));
        obj.setGarmentLoss("Y".equals(rs.getString(4)));
        obj.setGarmentRepair("Y".equals(rs.getString(5)));
        obj.setGarmentEmblem("Y".equals(rs.getString(6)));
        // getInt gives 0 for SQL NULL, so an unset percentage loads as 0.
        obj.setMaterialMaintenancePercentage(rs.getInt(7));
        obj.setMaterialLossPercentage(rs.getInt(8));
        obj.setMBYOPercentage(rs.getInt(9));
        obj.setSystemUserID(rs.getLong(10));
        obj.setTimestamp(rs.getTimestamp(11));
    }

    @Override
    public List<CustomerBudgetProtection> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria that give no where text, select every row. sc is still passed
        // on, so its variables are bound whenever it is not null.
        String where = sc == null ? null : getSQLWhere(sc);
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CUSTOMERBUDGETPROTECTION for the clause (where, order by), bound to the criteria or to the values. */
    private List<CustomerBudgetProtection> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<CustomerBudgetProtection> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The clause is appended with no space of its own, so it must start with one, as
            // getCollection's " where " does.
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CUSTOMERBUDGETPROTECTION" + clause);
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerBudgetProtection obj = new CustomerBudgetProtection();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle, and if it returns, the rows read before
            // the error are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Removes the protection set-ups of the given type from the customer's product lines and distribution points. */
    public void removeProtectionSetupsForPLPCAndDIP(long customerID, int budgetProtectionType) throws ServerArchipelException {
        // Type 1 clears GARMENTSETUP, 2 clears GARMENTMAINTENANCE, 3 clears GARMENTLOSS and 4
        // clears GARMENTREPAIR. Any other value, 0 or 5 alike, clears GARMENTEMBLEM. The column
        // name comes only from this fixed set and never from the caller.
        String column = budgetProtectionType == 1 ? "GARMENTSETUP" : budgetProtectionType == 2 ? "GARMENTMAINTENANCE"
                : budgetProtectionType == 3 ? "GARMENTLOSS" : budgetProtectionType == 4 ? "GARMENTREPAIR" : "GARMENTEMBLEM";
        DbUtils.update("update PLPCBUDGETPROTECTION set " + column + " = 'N' where PRODUCTLISTPERCUSTOMER_ID in "
                + "(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)", customerID);
        // Distribution points are reached through their department's CUSTOMER_ID, and each of the
        // two updates binds the customer id once.
        DbUtils.update("update DISTRIBPOINTBGPROTECTION set " + column + " = 'N' where DISTRIBUTIONPOINT_ID in "
                + "(select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ?)", customerID);
    }
}
