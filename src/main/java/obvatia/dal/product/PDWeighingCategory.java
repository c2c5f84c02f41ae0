/*
 * Stores and reads weighing categories in WEIGHINGCATEGORY, with their descriptions per language
 * kept through DescriptionObjectPDHelper. The helper is pointed at WEIGHINGCATEGORY_DESC after
 * construction. create and store write the row first and the descriptions after it, and loadInfo
 * reads both. Two read paths exist: getCollection reads only the rows, while getRows also loads
 * each category's descriptions, and every customer-specific finder goes through getRows. All SQL
 * runs on the connection of the current Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.product.Activity;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for WEIGHINGCATEGORY rows; descriptions per language live in WEIGHINGCATEGORY_DESC.
 */
@Repository
public class PDWeighingCategory extends PersistenceDelegate<WeighingCategory> {

    /**
     * read relies on these positions, from code at 2 up to timestamp at 11. The trailing space
     * lets callers append the where clause.
     */
    private static final String SELECT = "select WEIGHINGCATEGORY_ID, CODE, LEGACYWEIGHINGCATEGORYCODE, ACTIVITY_ID, REGISTRATIONUNIT_ID, WEIGHINGUSE, THEORETICALWEIGHT, ACTIVE, RESIDENTIALLAUNDRY, SYSTEMUSER_ID, TIMESTAMP from WEIGHINGCATEGORY ";

    /**
     * Shared by every method that writes or reads descriptions; postConstruct names its table.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDWeighingCategory(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The eleven placeholders follow the column list, with the ID first and then bind's order.
        CREATE = "insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, LEGACYWEIGHINGCATEGORYCODE, ACTIVITY_ID, REGISTRATIONUNIT_ID, WEIGHINGUSE, THEORETICALWEIGHT, ACTIVE, RESIDENTIALLAUNDRY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update WEIGHINGCATEGORY set CODE = ?, LEGACYWEIGHINGCATEGORYCODE = ?, ACTIVITY_ID = ?, REGISTRATIONUNIT_ID = ?, WEIGHINGUSE = ?, THEORETICALWEIGHT = ?, ACTIVE = ?, RESIDENTIALLAUNDRY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGCATEGORY_ID = ?";
        LOAD = SELECT + "where WEIGHINGCATEGORY_ID = ?";
        REMOVE = "delete from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ?";
        TABLENAME = "WEIGHINGCATEGORY";
        TABLENAME_ID = "WEIGHINGCATEGORY_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, WeighingCategory po, long sysUserID, int index) throws SQLException {
        stmt.setString(index++, po.getCode());
        stmt.setString(index++, po.getLegacyWeighingCategoryCode());
        // A missing activity or registration unit is bound as a NUMERIC NULL.
        if (po.getActivity() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getActivity().getID());
        if (po.getRegistrationUnit() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getRegistrationUnit().getID());
        stmt.setInt(index++, po.getWeightingUse());
        stmt.setDouble(index++, po.getTheoreticalWeight());
        // The flags are stored as Y or N; read treats any other value, NULL included, as false.
        stmt.setString(index++, po.isActive() ? "Y" : "N");
        stmt.setString(index++, po.isResidentialLaundry() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // The timestamp is always the time of writing, not the one the object carries.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, WeighingCategory po, long sysUserID) throws Exception {
        // The next ID is taken before the insert, and the descriptions are keyed by this same ID.
        long id = getTableNextID(Transaction.getConnection(), "WEIGHINGCATEGORY");
        stmt.setLong(1, id);
        // Index trace: ID 1, then bind fills code 2 through timestamp 11.
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        // The descriptions are stored only after the row exists. If the insert fails, the
        // exception skips this call.
        pdDescriptionObject.storeDescriptions(id, sysUserID, po.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, WeighingCategory po, long sysUserID) throws Exception {
        // bind fills positions 1 to 10 and returns 11, where the category's ID goes for the where
        // clause.
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index, po.getID());
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
        // The descriptions are written only after the update has found its row.
        pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WeighingCategory po) throws Exception {
        stmt.setLong(1, po.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, po);
            // Descriptions are loaded only after the row was found, so a missing row leaves them
            // untouched.
            po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads a row of SELECT (after the ID) into the object. */
    private static void read(ResultSet rs, WeighingCategory po) throws SQLException {
        // Starts at 2 because the caller reads the ID from column 1. wasNull guards the two
        // references because getLong reads NULL as 0.
        int index = 2;
        po.setCode(rs.getString(index++));
        po.setLegacyWeighingCategoryCode(rs.getString(index++));
        { long refID = rs.getLong(index++); po.setActivity(rs.wasNull() ? null : new Activity(refID)); }
        { long refID = rs.getLong(index++); po.setRegistrationUnit(rs.wasNull() ? null : new RegistrationUnit(refID)); }
        po.setWeightingUse(rs.getInt(index++));
        po.setTheoreticalWeight(rs.getDouble(index++));
        po.setActive("Y".equals(rs.getString(index++)));
        po.setResidentialLaundry("Y".equals(rs.getString(index++)));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<WeighingCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The constant condition 0=0 lets any criteria be appended with and; without criteria
        // every row is returned, sorted by ID.
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WeighingCategory> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by WEIGHINGCATEGORY_ID");
            // Criteria variables are bound only when a where clause was built, so a statement
            // without placeholders gets no bindings.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WeighingCategory po = new WeighingCategory(rs.getLong(1));
                // Unlike getRows, this path does not load the descriptions.
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<WeighingCategory> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WeighingCategory> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WeighingCategory po = new WeighingCategory(rs.getLong(1));
                read(rs, po);
                // Each row costs one more description load on the same connection, while the
                // result set is still open.
                po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @PostConstruct
    public void postConstruct() {
        // Runs after construction, before the bean is used, so that storeDescriptions and
        // loadDescriptions work against the description table.
        pdDescriptionObject.initialize("WEIGHINGCATEGORY_DESC");
    }

    /** Loads the activity of the weighing category, when it has one. */
    public void loadActivityDetails(WeighingCategory weighingCategory) throws ServerArchipelException {
        // A category without an activity is left as it is; otherwise genericLoadInfo fills in the
        // activity object it holds.
        if (weighingCategory.getActivity() != null)
            genericLoadInfo(weighingCategory.getActivity());
    }

    public List<WeighingCategory> getAllLinkWeighingCategorys(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    public List<WeighingCategory> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    /** The weighing category, for its dialog. */
    public WeighingCategory loadWeighingCategoryForWeighingCategoryDialog(long weighingCategoryID) throws ServerArchipelException {
        WeighingCategory wc = new WeighingCategory(weighingCategoryID);
        loadInfo(wc);
        return wc;
    }

    /** The weighing categories of the customer, active today, weighed clean and/or soiled as asked, of activities with the business units (when > 0). */
    public List<WeighingCategory> getWeighingCategoriesForCustomer(long customerID, boolean selectClean, boolean selectSoil, long invoiceBusinessUnitID,
            long processBusinessUnitID) throws ServerArchipelException {
        // Placeholder order: customer; customer again; invoice unit twice; process unit twice. A
        // unit ID of 0 or less makes its test true, so it does not filter. For example, -1 for the
        // invoice unit accepts any invoice unit. If neither clean nor soiled is chosen, the
        // weighing is not filtered. Categories without an activity always pass the activity test.
        return getRows(SELECT + "where WEIGHINGCATEGORY_ID in (select WCC.WEIGHINGCATEGORY_ID from WEIGHINGCATEGPERCUSTOMER WCC where WCC.CUSTOMER_ID = ? "
                + "and (WCC.DATEACTIVE is null or WCC.DATEACTIVE <= CURRENT_DATE) and (WCC.DATEINACTIVE is null or WCC.DATEINACTIVE > CURRENT_DATE)"
                + (selectClean ? " and WCC.WEIGHTCLEAN = 'Y'" : "") + (selectSoil ? " and WCC.WEIGHTSOILED = 'Y'" : "") + ") "
                + "and (ACTIVITY_ID is null or ACTIVITY_ID in (select ACTIVITY_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? "
                + "and (? <= 0 or INVOICEBUSINESSUNIT_ID = ?) and (? <= 0 or PROCESSBUSINESSUNIT_ID = ?))) order by CODE",
                customerID, customerID, invoiceBusinessUnitID, invoiceBusinessUnitID, processBusinessUnitID, processBusinessUnitID);
    }

    /** The weighing categories of the customer weighed soiled. */
    public List<WeighingCategory> getSoilWeighingCategoriesForCustomer(long customerID) throws ServerArchipelException {
        // Asks for soiled weighing only, with both business unit filters switched off by -1.
        return getWeighingCategoriesForCustomer(customerID, false, true, -1, -1);
    }

    /** The weighing category of the packing note's first weighed container, or null. */
    public WeighingCategory getDefaultWeighingCategoryForPackingNote(long packingNoteID) throws ServerArchipelException {
        // Takes the lowest WEIGHINGCATEGORY_ID among the note's containers, so the result is null
        // when the note has no container with a category.
        List<WeighingCategory> l = getRows(SELECT + "where WEIGHINGCATEGORY_ID = (select min(WEIGHINGCATEGORY_ID) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?)",
                packingNoteID);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Whether no other weighing category's customer line has the EAN number. */
    public boolean isEANNumberUnique(long wcID, long eanNumber) throws ServerArchipelException {
        // Rows of the category wcID itself are not counted, so reusing the number within the same
        // category still counts as unique.
        return DbUtils.queryLong(0, "select count(*) from WEIGHINGCATEGPERCUSTOMER where EANNUMBER = ? and WEIGHINGCATEGORY_ID <> ?", eanNumber, wcID) == 0;
    }

    /** The customer's weighing category used for reject bags, active on the date; null when it has none. */
    public WeighingCategory getWeighingCategoryForRejectBagst(long customerID, java.sql.Date date) throws ServerArchipelException {
        // The date is bound twice, for the start and the end of the active period. When several
        // categories qualify, the one with the lowest CODE is returned.
        List<WeighingCategory> l = getRows(SELECT + "where WEIGHINGCATEGORY_ID in (select WCC.WEIGHINGCATEGORY_ID from WEIGHINGCATEGPERCUSTOMER WCC where WCC.CUSTOMER_ID = ? "
                + "and WCC.USEDFORREJECTBAGS = 1 and (WCC.DATEACTIVE is null or WCC.DATEACTIVE <= ?) and (WCC.DATEINACTIVE is null or WCC.DATEINACTIVE > ?)) "
                + "order by CODE", customerID, date, date);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The number of customer weighing categories of the category whose tax group is set and differs from the new one. */
    public long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException {
        // Customer rows without a tax group are not counted, nor are those that already have the
        // new one.
        return DbUtils.queryLong(0, "select count(*) from WEIGHINGCATEGPERCUSTOMER where WEIGHINGCATEGORY_ID = ? and TAXGROUP_ID is not null and TAXGROUP_ID <> ?",
                weighingCategoryID, newTaxID);
    }

    /** The active weighing categories used for curtains by the customer (of the activities the business unit processes for it, when > 0). */
    public List<WeighingCategory> getWeighingCategoriesForCurtains(long customerID, long businessUnitID) throws ServerArchipelException {
        // The parameters bind in the order customer, unit, customer, unit. With a unit ID above 0,
        // categories without an activity drop out, because a NULL never matches in.
        return getRows(SELECT + "where ACTIVE = 'Y' and WEIGHINGCATEGORY_ID in (select WEIGHINGCATEGORY_ID from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = ? and USEDFORCURTAINS = 1) "
                + "and (? <= 0 or ACTIVITY_ID in (select ACTIVITY_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ?)) order by CODE",
                customerID, businessUnitID, customerID, businessUnitID);
    }
}
