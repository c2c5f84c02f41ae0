/*
 * Reads and writes target usages, each tying a budget unit and a department to a product with
 * optional size and finishing method and a TARGETUSAGE value kept as text. Single rows go through
 * create, store and loadInfo using the constructor's SQL, and every multi-row read funnels into
 * readRow, so all select lists keep one column order. Beyond plain persistence it recomputes
 * targets from delivered quantities, lists the products, sizes or finishing methods on a
 * customer's standard delivery lines, and proposes unsaved targets for combinations the budget
 * unit does not cover yet, with SDL_OF_CUSTOMER linking delivery lines to their customer.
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
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.TargetUsagePerBudgetUnit;
import obvatia.bl.garment.CustomerBudgetUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of TargetUsagePerBudgetUnit (table TARGETUSAGEPERBUDGETUNIT). */
@Repository
public class PDTargetUsagePerBudgetUnit extends PersistenceDelegate<TargetUsagePerBudgetUnit> {

    /**
     * Nine columns in one fixed order: create binds the same nine, STORE moves the key to the last
     * of its nine placeholders, and readRow reads LOAD positions 1 to 9.
     */
    public PDTargetUsagePerBudgetUnit() {
        this.TABLENAME = "TARGETUSAGEPERBUDGETUNIT";
        this.CREATE = "insert into TARGETUSAGEPERBUDGETUNIT (TARGETUSAGEPERBUDGETUNIT_ID, BUDGETUNIT_ID, DEPARTMENT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
        this.LOAD = "select TARGETUSAGEPERBUDGETUNIT_ID, BUDGETUNIT_ID, DEPARTMENT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ?";
        this.STORE = "update TARGETUSAGEPERBUDGETUNIT set BUDGETUNIT_ID = ?, DEPARTMENT_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, TARGETUSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TARGETUSAGEPERBUDGETUNIT_ID = ?";
        this.REMOVE = "delete from TARGETUSAGEPERBUDGETUNIT where TARGETUSAGEPERBUDGETUNIT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID) throws Exception {
        // The key comes from getTableNextID before the insert and is written to the object only
        // after execute succeeds, so a failed insert leaves the object's id unchanged.
        long id = getTableNextID(Transaction.getConnection(), "TARGETUSAGEPERBUDGETUNIT");
        int index = 1;
        stmt.setLong(index++, id);
        
        // setRef writes SQL NULL for an absent reference, so each of the five links may be missing
        // on insert.
        setRef(stmt, index++, obj.getBudgetUnit());
        setRef(stmt, index++, obj.getDepartment());
        setRef(stmt, index++, obj.getFinishingMethod());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getSizeDefinition());
        // The target usage is stored as a string, like generateUsageTargets, which writes
        // String.valueOf of a whole number.
        stmt.setString(index++, obj.getTargetUsage());
        stmt.setLong(index++, sysUserID);
        // The last placeholder takes the current time; the object's own timestamp is not written.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, TargetUsagePerBudgetUnit obj, long sysUserID) throws Exception {
        int index = 1;
        
        // Positions 1 to 8 are the set list, and the key is bound last at 9 for the where clause.
        setRef(stmt, index++, obj.getBudgetUnit());
        setRef(stmt, index++, obj.getDepartment());
        setRef(stmt, index++, obj.getFinishingMethod());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setString(index++, obj.getTargetUsage());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No row updated means the id is not in the table, and that is raised as an SQLException
        // with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, TargetUsagePerBudgetUnit obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The statement is the prepared LOAD; a missing row raises the same 1403 SQLException,
            // and only the result set is closed because the caller owns the statement.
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
    protected void readRow(ResultSet rs, TargetUsagePerBudgetUnit obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong returns 0 for SQL NULL, so wasNull right after each read tells an absent
            // link from an id of 0.
            long budgetUnitID = rs.getLong(2);
            // The budget unit is reset to null on SQL NULL, while the four links below are set
            // only when present and otherwise keep whatever the object already held.
            obj.setBudgetUnit(rs.wasNull() ? null : new CustomerBudgetUnit(budgetUnitID));
            long departmentID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setDepartment(new Department(departmentID));
            }
            long finishingMethodID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            long productID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            long sizeDefinitionID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            // TARGETUSAGE is read as text, the form in which create, store and
            // generateUsageTargets write it.
            obj.setTargetUsage(rs.getString(7));
            obj.setSystemUserID(rs.getLong(8));
            obj.setTimestamp(rs.getTimestamp(9));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<TargetUsagePerBudgetUnit> selectList(String where, Object... values) throws ServerArchipelException {
        List<TargetUsagePerBudgetUnit> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text follows the table name after one space, so it must be empty or begin
            // with where; values bind in order from parameter 1.
            stmt = Transaction.getConnection().prepareStatement("select TARGETUSAGEPERBUDGETUNIT_ID, BUDGETUNIT_ID, DEPARTMENT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP from TARGETUSAGEPERBUDGETUNIT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                TargetUsagePerBudgetUnit obj = new TargetUsagePerBudgetUnit();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the rows read so far are returned; both
            // resources are closed in finally.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Translates the property names used in selection criteria, which refer to the table as
        // alias tubu, into column names; any other name yields null.
        switch (property) {
            case "tubu.budgetunit_id": return "BUDGETUNIT_ID";
            case "tubu.department_link_id": return "DEPARTMENT_ID";
            case "tubu.product_id": return "PRODUCT_ID";
            case "tubu.sizedefinition_id": return "SIZEDEFINITION_ID";
            case "tubu.finishongmethod_id": return "FINISHINGMETHOD_ID";
            // The date properties map to STARTDATE and ENDDATE, the columns that also bound the
            // period in getTargetUsagePerBudgetUnitForCustomer.
            case "tubu.startdate": return "STARTDATE";
            case "tubu.enddate": return "ENDDATE";
            default: return null;
        }
    }

    public List<TargetUsagePerBudgetUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // No criteria, or no where from getSQLWhere, returns every row through selectList;
        // otherwise doBindVariables fills the placeholders of that where text.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<TargetUsagePerBudgetUnit> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select TARGETUSAGEPERBUDGETUNIT_ID, BUDGETUNIT_ID, DEPARTMENT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, TARGETUSAGE, SYSTEMUSER_ID, TIMESTAMP from TARGETUSAGEPERBUDGETUNIT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                TargetUsagePerBudgetUnit obj = new TargetUsagePerBudgetUnit();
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
     * Binds the reference's id, or SQL NULL typed as NUMERIC when the reference is null.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    private static java.sql.Date day(java.util.Date date) {
        // Turns a java.util.Date into a java.sql.Date for binding, keeping null as null.
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /**
     * Joins each standard delivery line to its product list, distribution point and department so
     * that d.CUSTOMER_ID can filter by customer. It starts with from so that it can follow a
     * select list directly, and getActiveProductsFromSDL drops that word to put its own table
     * first.
     */
    private static final String SDL_OF_CUSTOMER = "from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT dp, DEPARTMENT d"
            + " where sdl.PRODUCTLISTPERDISTRIBPOINT_ID = pd.PRODUCTLISTPERDISTRIBPOINT_ID and pd.DISTRIBUTIONPOINT_ID = dp.DISTRIBUTIONPOINT_ID"
            + " and dp.DEPARTMENT_ID = d.DEPARTMENT_ID";

    /**
     * Sets the targets of the customer's budget unit (all when budgetUnitID <= 0) from the actual usage: the quantities delivered to the
     * target's department in the months of the period, per month, raised by the adjustment percentage.
     */
    public void generateUsageTargets(long customerID, long budgetUnitID, long targetUsageDate, int adjustmentPercentage, int periodType, int startYear,
            int endYear, int startMonth, int endMonth, long sysUserID, long absLogProcessJobID) throws ServerArchipelException {
        // A month below 1 is raised to 1; the period runs from the first day of the start month to
        // the last day of the end month, found as the first of the following month minus one day.
        java.sql.Date from = java.sql.Date.valueOf(java.time.LocalDate.of(startYear, Math.max(startMonth, 1), 1));
        java.sql.Date to = java.sql.Date.valueOf(java.time.LocalDate.of(endYear, Math.max(endMonth, 1), 1).plusMonths(1).minusDays(1));
        // Counting from the start to the day after the end gives whole months: start month 1 and
        // end month 3 of one year run to the 1st of month 4, so 3. The floor of 1 keeps the
        // division below away from zero when the end lies before the start.
        long months = Math.max(1, java.time.temporal.ChronoUnit.MONTHS.between(from.toLocalDate(), to.toLocalDate().plusDays(1)));
        // Targets of all of the customer's departments; budgetUnitID is bound twice so that a
        // value of 0 or less turns the budget unit test off.
        for (TargetUsagePerBudgetUnit target : selectList("where DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ?)"
                + " and (? <= 0 or BUDGETUNIT_ID = ?)", customerID, budgetUnitID, budgetUnitID)) {
            // Sums the delivered amounts of packing notes for the target's department and product
            // with a delivery date in the period, binding -1 for a missing department or product.
            long used = DbUtils.queryLong(0, "select sum(pnl.DELIVEREDAMOUNT) from PACKINGNOTELINE pnl, PACKINGNOTE pn where pnl.PACKINGNOTE_ID = pn.PACKINGNOTE_ID"
                    + " and pn.DEPARTMENT_ID = ? and pnl.PRODUCT_ID = ? and pn.DELIVERYDATE between ? and ?",
                    target.getDepartment() == null ? -1 : target.getDepartment().getID(), target.getProduct() == null ? -1 : target.getProduct().getID(), from, to);
            // Monthly average raised by the percentage and rounded: 300 delivered over 3 months
            // with 10 percent gives 100 × 110 / 100 = 110, and a negative percentage lowers it.
            long perMonth = Math.round(used / (double) months * (100 + adjustmentPercentage) / 100.0);
            // Only TARGETUSAGE, as text, and SYSTEMUSER_ID are rewritten; unlike store, the
            // TIMESTAMP column is left as it was.
            DbUtils.update("update TARGETUSAGEPERBUDGETUNIT set TARGETUSAGE = ?, SYSTEMUSER_ID = ? where TARGETUSAGEPERBUDGETUNIT_ID = ?",
                    String.valueOf(perMonth), sysUserID, target.getID());
        }
    }

    /**
     * Turns rows of an id and a text column into PersistentObjectDesc objects, taking the id from
     * element 0 and the description from element 1.
     */
    private List<PersistentObjectDesc> descs(String sql, Object... values) throws ServerArchipelException {
        List<PersistentObjectDesc> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows(sql, values)) {
            PersistentObjectDesc desc = new PersistentObjectDesc(DbUtils.asLong(row[0]));
            desc.setDescription((String) row[1]);
            result.add(desc);
        }
        return result;
    }

    /**
     * The products on the customer's standard delivery lines active at the date; for a product (productID > 0) its sizes; for a product
     * and size its finishing methods.
     */
    public List<PersistentObjectDesc> getActiveProductsFromSDL(java.util.Date date, long customerID, long productID, long sizeID, long languageID)
            throws ServerArchipelException {
        // The level is picked by which ids are given: productID of 0 or less lists products, a
        // product with sizeID of 0 or less lists its sizes, and both given lists finishing
        // methods; each branch selects an id and a CODE so descs can read them.
        String select = productID <= 0 ? "select distinct p.PRODUCT_ID, p.CODE from PRODUCT p, " : sizeID <= 0
                ? "select distinct s.SIZEDEFINITION_ID, s.CODE from SIZEDEFINITION s, " : "select distinct f.FINISHINGMETHOD_ID, f.CODE from FINISHINGMETHOD f, ";
        String join = productID <= 0 ? " and pd.PRODUCT_ID = p.PRODUCT_ID" : sizeID <= 0 ? " and pd.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID"
                : " and pd.FINISHINGMETHOD_ID = f.FINISHINGMETHOD_ID";
        // substring(5) cuts the leading from and its space off SDL_OF_CUSTOMER, so the chosen
        // table and the joined tables share one from clause, e.g. from PRODUCT p,
        // STANDARDDELIVERYLINE sdl, and so on. Each optional id is bound twice for its switch,
        // lines whose DATEINACTIVE is null or not before the date count as active, and order by 2
        // sorts on the code.
        return descs(select + SDL_OF_CUSTOMER.substring(5) + join + " and d.CUSTOMER_ID = ? and (? <= 0 or pd.PRODUCT_ID = ?) and (? <= 0 or pd.SIZEDEFINITION_ID = ?)"
                + " and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE >= ?) order by 2", customerID, productID, productID, sizeID, sizeID, day(date));
    }

    public List<PersistentObjectDesc> getActiveProductsFromSDL(java.util.Date date, long customerID, long productID, long sizeID, WebLanguagesDTO languages,
            boolean showLongDescription) throws ServerArchipelException {
        // Delegates to the other overload with -1 as languageID.
        return getActiveProductsFromSDL(date, customerID, productID, sizeID, -1L);
    }

    /**
     * New targets (not stored yet) for the products of the department's standard delivery lines active at the date that the budget unit
     * has no target for yet (of the product, size and finishing method when given).
     */
    public ArrayList<TargetUsagePerBudgetUnit> getActiveStandardDeliveryLinesForInsert(java.util.Date startDate, java.util.Date validAtDate, long departmentID,
            long budgetUnitID, long webUserLanguageID, long plantLanguageID, long productID, long sizeDefID, long finishingMethodID, long customerID,
            boolean fromWeb, boolean showLongDesc) throws ServerArchipelException {
        ArrayList<TargetUsagePerBudgetUnit> result = new ArrayList<>();
        // Distinct department, product, size and finishing method combinations from the customer's
        // active delivery lines, each optional filter switched off by 0 or less. The not exists
        // drops combinations the budget unit already has a target for, and a stored target with a
        // null size or finishing method covers every size or finishing method of its department
        // and product.
        for (Object[] row : DbUtils.queryRows("select distinct d.DEPARTMENT_ID, pd.PRODUCT_ID, pd.SIZEDEFINITION_ID, pd.FINISHINGMETHOD_ID " + SDL_OF_CUSTOMER
                + " and d.CUSTOMER_ID = ? and (? <= 0 or d.DEPARTMENT_ID = ?) and (? <= 0 or pd.PRODUCT_ID = ?) and (? <= 0 or pd.SIZEDEFINITION_ID = ?)"
                + " and (? <= 0 or pd.FINISHINGMETHOD_ID = ?) and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE >= ?) and not exists (select 1 from"
                + " TARGETUSAGEPERBUDGETUNIT t where t.DEPARTMENT_ID = d.DEPARTMENT_ID and t.PRODUCT_ID = pd.PRODUCT_ID and t.BUDGETUNIT_ID = ?"
                + " and (t.SIZEDEFINITION_ID is null or t.SIZEDEFINITION_ID = pd.SIZEDEFINITION_ID)"
                + " and (t.FINISHINGMETHOD_ID is null or t.FINISHINGMETHOD_ID = pd.FINISHINGMETHOD_ID))",
                customerID, departmentID, departmentID, productID, productID, sizeDefID, sizeDefID, finishingMethodID, finishingMethodID, day(validAtDate),
                budgetUnitID)) {
            // Each result is a new object without id, and only the four links from the row are
            // filled.
            TargetUsagePerBudgetUnit target = new TargetUsagePerBudgetUnit();
            target.setDepartment(new Department(DbUtils.asLong(row[0])));
            target.setProduct(new Product(DbUtils.asLong(row[1])));
            target.setSizeDefinition(new SizeDefinition(DbUtils.asLong(row[2])));
            target.setFinishingMethod(new FinishingMethod(DbUtils.asLong(row[3])));
            result.add(target);
        }
        return result;
    }

    /** The targets that the criteria (on the table as alias tubu) select. */
    public List<TargetUsagePerBudgetUnit> getCollectionInfo(SelectionCriteria sc, long webUserLanguageID, long plantLanguageID) throws ServerArchipelException {
        List<TargetUsagePerBudgetUnit> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Unlike getCollection, an empty where string also counts as no filter here, and
            // without a filter no variables are bound.
            String where = sc == null ? null : getSQLWhere(sc);
            boolean filtered = where != null && !where.isEmpty();
            // Only ids are selected, ordered by department and product, and the criteria may refer
            // to columns through the alias tubu.
            stmt = Transaction.getConnection().prepareStatement("select tubu.TARGETUSAGEPERBUDGETUNIT_ID from TARGETUSAGEPERBUDGETUNIT tubu"
                    + (filtered ? " where " + where : "") + " order by tubu.DEPARTMENT_ID, tubu.PRODUCT_ID");
            if (filtered) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                TargetUsagePerBudgetUnit target = new TargetUsagePerBudgetUnit(rs.getLong(1));
                // Each id is handed to loadInfo to fill the object, one further lookup per row.
                loadInfo(target);
                result.add(target);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The targets of the customer's departments for the budget unit current at the start date. */
    public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnitForCustomer(long startDate, long customerID, long budgetUnitID) throws ServerArchipelException {
        // The long start date is converted by ABSDateUtils.fromLongToDate and bound twice, once
        // against each end of the target's period.
        java.sql.Date date = obvatia.util.ABSDateUtils.fromLongToDate(startDate);
        // A null STARTDATE or ENDDATE leaves that end of the period open, so such targets match
        // any date on that side.
        return selectList("where DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ?) and BUDGETUNIT_ID = ?"
                + " and (STARTDATE is null or STARTDATE <= ?) and (ENDDATE is null or ENDDATE >= ?) order by DEPARTMENT_ID, PRODUCT_ID",
                customerID, budgetUnitID, date, date);
    }
}
