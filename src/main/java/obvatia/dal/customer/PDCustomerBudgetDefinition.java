/*
 * Maps customer budget definitions to and from the CUSTOMERBUDGETDEFINITION table. It also answers
 * whether definitions exist for given criteria, for a customer in a period, or for a budget unit
 * at a date. The constructor's statements fix the column order that create and store bind and that
 * readRow reads, and readRow serves both the single load and the list queries. Dates are written
 * as java.sql.Date built from the millisecond value, with null kept as null, and the invoicing
 * flag as "Y"/"N".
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
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerBudgetDefinition (table CUSTOMERBUDGETDEFINITION). */
@Repository
public class PDCustomerBudgetDefinition extends PersistenceDelegate<CustomerBudgetDefinition> {

    /**
     * STORE binds the ID last for its where condition; the LOAD column list is repeated in
     * selectList and getCollection and must stay in the same order there.
     */
    public PDCustomerBudgetDefinition() {
        this.TABLENAME = "CUSTOMERBUDGETDEFINITION";
        this.CREATE = "insert into CUSTOMERBUDGETDEFINITION (CUSTOMERBUDGETDEFINITION_ID, CODE, DESCRIPTION, ENDDATE, STARTDATE, USEDFORINVOICING, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select CUSTOMERBUDGETDEFINITION_ID, CODE, DESCRIPTION, ENDDATE, STARTDATE, USEDFORINVOICING, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBUDGETDEFINITION where CUSTOMERBUDGETDEFINITION_ID = ?";
        this.STORE = "update CUSTOMERBUDGETDEFINITION set CODE = ?, DESCRIPTION = ?, ENDDATE = ?, STARTDATE = ?, USEDFORINVOICING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERBUDGETDEFINITION_ID = ?";
        this.REMOVE = "delete from CUSTOMERBUDGETDEFINITION where CUSTOMERBUDGETDEFINITION_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerBudgetDefinition obj, long sysUserID) throws Exception {
        // A new id is always drawn from the table, even when the object already has one.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERBUDGETDEFINITION");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        stmt.setString(index++, obj.getDescription());
        // Dates pass through getTime into java.sql.Date, the same conversion as day(), and null is
        // sent as null.
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setString(index++, obj.getUsedForInvoicing() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The ID is set only after the insert has run, so a failed insert leaves the object's ID
        // unchanged.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerBudgetDefinition obj, long sysUserID) throws Exception {
        // Seven values in STORE order, then the ID for the where condition.
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        stmt.setString(index++, obj.getDescription());
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setString(index++, obj.getUsedForInvoicing() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no definition has this ID, which is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerBudgetDefinition obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        // Only the result set is closed here; the prepared LOAD statement belongs to the caller.
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises an SQLException rather than returning an unfilled object.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerBudgetDefinition obj) throws SQLException {
            // Positions 1 to 8 follow the LOAD select; USEDFORINVOICING is true only for "Y", so
            // NULL reads as false.
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            obj.setDescription(rs.getString(3));
            obj.setEndDate(rs.getDate(4));
            obj.setStartDate(rs.getDate(5));
            obj.setUsedForInvoicing("Y".equals(rs.getString(6)));
            obj.setSystemUserID(rs.getLong(7));
            obj.setTimestamp(rs.getTimestamp(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerBudgetDefinition> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerBudgetDefinition> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text must bring its own "where" keyword, and an empty string reads all
            // rows; values bind in order from placeholder 1.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERBUDGETDEFINITION_ID, CODE, DESCRIPTION, ENDDATE, STARTDATE, USEDFORINVOICING, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBUDGETDEFINITION " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerBudgetDefinition obj = new CustomerBudgetDefinition();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle, and the result set and statement are
            // closed either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerBudgetDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // No criteria, or criteria without where text, return every definition.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerBudgetDefinition> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERBUDGETDEFINITION_ID, CODE, DESCRIPTION, ENDDATE, STARTDATE, USEDFORINVOICING, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBUDGETDEFINITION where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerBudgetDefinition obj = new CustomerBudgetDefinition();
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

    private static java.sql.Date day(java.util.Date date) {
        // Null passes through as null, so callers can hand open bounds straight in.
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /** True when the criteria select a budget definition. */
    public boolean existCustomerBudgetUnit(SelectionCriteria sc) throws ServerArchipelException {
        // Loads the full matching rows and only tests whether any came back; null criteria give
        // true when any definition exists.
        return !getCollection(sc).isEmpty();
    }

    /** True when a budget definition of the customer overlaps the period. */
    public boolean existsCustomerBudgetDefForCust(long customerID, java.util.Date startDate, java.util.Date endDate) throws ServerArchipelException {
        // Overlap test: a definition matches when it starts on or before the period's end and has
        // not ended before its start. A null end date becomes the far-future date in the code, so
        // the period is open; for example, a definition from day 10 to day 20 against a period
        // from day 15 with no end matches. A null start date binds NULL, and a comparison with
        // NULL is never true in SQL, so then only definitions without an end match.
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERBUDGETDEFINITION where CUSTOMER_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?)",
                customerID, day(endDate == null ? java.sql.Date.valueOf("9999-12-31") : endDate), day(startDate)) > 0;
    }

    /** True when the customer has a definition of the budget unit active at the date. */
    public boolean existsCustomerBudgetDefinition(long customerID, long budgetUnitID, java.util.Date activeAt) throws ServerArchipelException {
        // The same date bounds both sides: the definition has started by activeAt and either has
        // no end or ends on or after it.
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERBUDGETDEFINITION where CUSTOMER_ID = ? and BUDGETUNIT_ID = ? and STARTDATE <= ?"
                + " and (ENDDATE is null or ENDDATE >= ?)", customerID, budgetUnitID, day(activeAt), day(activeAt)) > 0;
    }
}
