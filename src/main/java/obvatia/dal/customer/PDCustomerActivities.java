/*
 * Reads and writes CUSTOMERACTIVITIES rows. Each row ties a customer to an activity, with
 * processing, internal-processing and invoicing business units, an invoice frequency, a cut-off
 * date and Y/N flags. The constructor sets the create, load, store and remove statement texts, and
 * the create, store and loadInfo overrides bind and read columns by position in those texts'
 * order. Most queries build a where clause and go through selectList, which reads each row with
 * readRow, or through queryLong, queryLongs and execUpdate, which bind values by position with
 * setObject. Every statement runs on Transaction.getConnection(), and failures are passed to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerActivities (table CUSTOMERACTIVITIES). */
@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities> {

    /**
     * The column lists in these texts must stay in step with create, store and readRow, which bind
     * and read by position; STORE keeps the id last, in its where clause.
     */
    public PDCustomerActivities() {
        this.TABLENAME = "CUSTOMERACTIVITIES";
        this.CREATE = "insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, ACTIVITY_ID, CUSTOMER_ID, CUTOFFDATE, FINALINVOICECREATED, INCLUDENOTACTIVITYRELCHARGES, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, PROCESSBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
        this.LOAD = "select CUSTOMERACTIVITIES_ID, ACTIVITY_ID, CUSTOMER_ID, CUTOFFDATE, FINALINVOICECREATED, INCLUDENOTACTIVITYRELCHARGES, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, PROCESSBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES_ID = ?";
        this.STORE = "update CUSTOMERACTIVITIES set ACTIVITY_ID = ?, CUSTOMER_ID = ?, CUTOFFDATE = ?, FINALINVOICECREATED = ?, INCLUDENOTACTIVITYRELCHARGES = ?, INVOICEBUSINESSUNIT_ID = ?, INVOICEFREQUENCY_ID = ?, PROCESSBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERACTIVITIES_ID = ?";
        this.REMOVE = "delete from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerActivities obj, long sysUserID) throws Exception {
        // The new id comes from getTableNextID before the insert and is set on obj only after
        // execute returns, so a failed insert leaves obj's id unchanged.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERACTIVITIES");
        int index = 1;
        // Placeholders follow the CREATE column order, the id at position 1 and TIMESTAMP at
        // position 11, which is why the last set call does not increment index.
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getActivity());
        setRef(stmt, index++, obj.getCustomer());
        // The cut-off date is rebuilt as a java.sql.Date from its milliseconds; a null date is
        // bound as SQL NULL.
        stmt.setDate(index++, obj.getCutOffDate() == null ? null : new java.sql.Date(obj.getCutOffDate().getTime()));
        // Booleans are stored as "Y" or "N"; readRow maps only "Y" back to true.
        stmt.setString(index++, obj.isFinalInvoiceCreated() ? "Y" : "N");
        stmt.setString(index++, obj.isIncludeNotActivityRelCharges() ? "Y" : "N");
        setRef(stmt, index++, obj.getInvoiceBusinessUnit());
        setRef(stmt, index++, obj.getInvoiceFrequency());
        setRef(stmt, index++, obj.getProcessBusinessUnit());
        // The row records the sysUserID passed in and the server's local time at the moment of
        // binding.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerActivities obj, long sysUserID) throws Exception {
        // Unlike create, the first placeholder here is ACTIVITY_ID, because STORE keeps the id for
        // its where clause.
        int index = 1;
        
        setRef(stmt, index++, obj.getActivity());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setDate(index++, obj.getCutOffDate() == null ? null : new java.sql.Date(obj.getCutOffDate().getTime()));
        stmt.setString(index++, obj.isFinalInvoiceCreated() ? "Y" : "N");
        stmt.setString(index++, obj.isIncludeNotActivityRelCharges() ? "Y" : "N");
        setRef(stmt, index++, obj.getInvoiceBusinessUnit());
        setRef(stmt, index++, obj.getInvoiceFrequency());
        setRef(stmt, index++, obj.getProcessBusinessUnit());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The id fills the eleventh and last placeholder, the where clause of STORE.
        stmt.setLong(index, obj.getID());
        // An update that changes no row, meaning no row has this id, is raised as an SQLException
        // so the caller sees the missing row as an error.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerActivities obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // Binds the object's id into the single placeholder of the LOAD text.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // When no row matches, an SQLException is thrown before readRow runs, so obj is never
            // partly filled from a missing row.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed here; the statement is passed in by the caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerActivities obj) throws SQLException {
            // These indexes follow the LOAD select's column order; reordering that select means
            // changing every index below.
            obj.setID(rs.getLong(1));
            long activityID = rs.getLong(2);
            // getLong returns 0 for SQL NULL, so wasNull decides. A NULL reference leaves the
            // property unset instead of creating an object with id 0, and each object is built
            // from its id only, without being loaded.
            if (!rs.wasNull()) {
                obj.setActivity(new Activity(activityID));
            }
            long customerID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setCutOffDate(rs.getDate(4));
            // Any value other than "Y", NULL included, reads as false.
            obj.setFinalInvoiceCreated("Y".equals(rs.getString(5)));
            obj.setIncludeNotActivityRelCharges("Y".equals(rs.getString(6)));
            long invoiceBusinessUnitID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
            }
            long invoiceFrequencyID = rs.getLong(8);
            if (!rs.wasNull()) {
                obj.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
            }
            long processBusinessUnitID = rs.getLong(9);
            if (!rs.wasNull()) {
                obj.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
            }
            // A NULL SYSTEMUSER_ID reads as 0.
            obj.setSystemUserID(rs.getLong(10));
            obj.setTimestamp(rs.getTimestamp(11));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerActivities> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerActivities> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended right after the table name, so it must begin with "where" or
            // "order by", or be empty to read every row; values fill its placeholders in order.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERACTIVITIES_ID, ACTIVITY_ID, CUSTOMER_ID, CUTOFFDATE, FINALINVOICECREATED, INCLUDENOTACTIVITYRELCHARGES, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, PROCESSBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERACTIVITIES " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerActivities obj = new CustomerActivities();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the rows read before the failure are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only these two property names map to columns; any other name gives null.
        switch (property) {
            case "processbusinessunit": return "PROCESSBUSINESSUNIT_ID";
            case "invoicebusinessunit": return "INVOICEBUSINESSUNIT_ID";
            default: return null;
        }
    }

    public List<CustomerActivities> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or one for which getSQLWhere gives null, reads every row through
        // selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerActivities> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Here this method adds the word "where" itself, so sqlWhere holds only the
            // conditions; doBindVariables fills their placeholders from the same criteria.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERACTIVITIES_ID, ACTIVITY_ID, CUSTOMER_ID, CUTOFFDATE, FINALINVOICECREATED, INCLUDENOTACTIVITYRELCHARGES, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, PROCESSBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERACTIVITIES where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerActivities obj = new CustomerActivities();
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
        // A missing reference is bound as a NUMERIC NULL; otherwise its id is bound.
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    private static java.sql.Date day(Date date) {
        // Keeps the milliseconds of the java.util.Date; null stays null.
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /**
     * Builds BusinessUnits from ids only, in the order given; none of them are loaded.
     */
    private List<BusinessUnit> businessUnits(List<Long> ids) {
        List<BusinessUnit> units = new ArrayList<>();
        for (long id : ids) {
            units.add(new BusinessUnit(id));
        }
        return units;
    }

    /** The activities of the customer invoiced by the business unit, optionally only the separately invoiced ones. */
    public List<CustomerActivities> getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoice, long invoiceHeaderID)
            throws ServerArchipelException {
        // Delegates with activity type -1, no invoice frequency filter (-1) and ordering by
        // ACTIVITY_ID.
        return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoice, -1, -1, false);
    }

    /** As above, of the invoice frequency when given (> 0). */
    public List<CustomerActivities> getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoice, long invoiceHeaderID,
            long invoiceFrequencyID) throws ServerArchipelException {
        // Delegates with activity type -1 and ordering by ACTIVITY_ID, passing the invoice
        // frequency through.
        return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoice, -1, invoiceFrequencyID, false);
    }

    /** The activities of the customer invoiced by the business unit (of the invoice frequency when given), optionally ordered by cut-off date. */
    public List<CustomerActivities> getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoice, int activityType,
            long invoiceFrequencyID, boolean orderByCutOffDate) throws ServerArchipelException {
        // The frequency is always bound as the third value. When it is 0 or less, the clause " and
        // ? <= 0" still uses that placeholder and is true, so one value list fits both forms; for
        // example -1 gives "-1 <= 0" and keeps every row.
        List<CustomerActivities> list = selectList("where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ?"
                + (invoiceFrequencyID > 0 ? " and INVOICEFREQUENCY_ID = ?" : " and ? <= 0")
                + (orderByCutOffDate ? " order by CUTOFFDATE" : " order by ACTIVITY_ID"), customerID, invoiceBusinessUnitID, invoiceFrequencyID);
        if (separateInvoice != null) {
            // Only when separateInvoice is given, a second query reads the ids of the customer's
            // rows flagged SEPARATEINVOICE = 'Y'.
            List<Long> separate = queryLongs("select CUSTOMERACTIVITIES_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and SEPARATEINVOICE = 'Y'", customerID);
            // A row stays when its presence in that id list equals separateInvoice: true keeps
            // only flagged rows, false only unflagged ones.
            list.removeIf(ca -> separate.contains(ca.getID()) != separateInvoice);
        }
        return list;
    }

    /** The business units that process for the customer. */
    public List<BusinessUnit> getAllProcessingBUForCustomer(long customerID) throws ServerArchipelException {
        // distinct returns each processing business unit once; rows without one are left out.
        return businessUnits(queryLongs("select distinct PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ?"
                + " and PROCESSBUSINESSUNIT_ID is not null", customerID));
    }

    /** The first business unit that processes for the customer (internal ones excluded unless asked), null when none. */
    public BusinessUnit getProcessingBUForCustomer(long customerID, boolean includeInternal) throws ServerArchipelException {
        // Without includeInternal, rows that carry an internal processing unit are skipped; of the
        // rest, the lowest ACTIVITY_ID row decides.
        long id = queryLong("select PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID is not null"
                + (includeInternal ? "" : " and INTERNALPROCESSINGBU_ID is null") + " order by ACTIVITY_ID", customerID);
        // queryLong gives -1 when no row matches, which becomes null here.
        return id > 0 ? new BusinessUnit(id) : null;
    }

    /** The business units of the plant that process for customers through the internal business unit. */
    public List<BusinessUnit> getProcessingBUForInternalCalcAndPlant(long internalBusinessUnitID, long plantID) throws ServerArchipelException {
        // The join to BUSINESSUNIT limits the processing units to the plant, and only rows routed
        // through the given internal unit count.
        return businessUnits(queryLongs("select distinct ca.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES ca, BUSINESSUNIT bu"
                + " where ca.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and ca.INTERNALPROCESSINGBU_ID = ? and bu.PLANT_ID = ?", internalBusinessUnitID, plantID));
    }

    public boolean existsProcessingBUAndInvoiceBUForCustomer(long customerID, String processingBUCode, String invoiceBUCode) throws ServerArchipelException {
        // Units are matched by CODE, and the processing and invoice unit must both sit on the same
        // row of the customer.
        return queryLong("select count(*) from CUSTOMERACTIVITIES ca, BUSINESSUNIT pbu, BUSINESSUNIT ibu where ca.CUSTOMER_ID = ?"
                + " and ca.PROCESSBUSINESSUNIT_ID = pbu.BUSINESSUNIT_ID and ca.INVOICEBUSINESSUNIT_ID = ibu.BUSINESSUNIT_ID"
                + " and pbu.CODE = ? and ibu.CODE = ?", customerID, processingBUCode, invoiceBUCode) > 0;
    }

    public boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processingBusinessUnitID, long internalBusinessUnitID)
            throws ServerArchipelException {
        // All three ids must match on one row; a NULL INTERNALPROCESSINGBU_ID never equals the
        // bound value, so such rows do not count.
        return queryLong("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ? and INTERNALPROCESSINGBU_ID = ?",
                customerID, processingBusinessUnitID, internalBusinessUnitID) > 0;
    }

    /** The invoice business unit of the customer's activity, -1 when the customer does not have the activity. */
    public long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException {
        // With several rows for the activity, the first row returned is used; a NULL invoice unit
        // reads as 0.
        return queryLong("select INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = ?", customerID, activityID);
    }

    /** The invoice business unit of the customer's first activity, -1 when it has none. */
    public long getInvoiceBUForCustomer(long customerID) throws ServerArchipelException {
        // The row with the lowest ACTIVITY_ID decides; a customer with no rows gives -1.
        return queryLong("select INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? order by ACTIVITY_ID", customerID);
    }

    /** The invoice business unit of the activity of the product for the customer. */
    public long getInvoiceBUForProduct(long customerID, long productID) throws ServerArchipelException {
        // The product's activity is found through its product group, and the customer's row for
        // that activity gives the invoice unit; -1 when there is no such row.
        return queryLong("select ca.INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES ca, PRODUCT p, PRODUCTGROUP pg where ca.ACTIVITY_ID = pg.ACTIVITY_ID"
                + " and pg.PRODUCTGROUP_ID = p.PRODUCTGROUP_ID and ca.CUSTOMER_ID = ? and p.PRODUCT_ID = ?", customerID, productID);
    }

    /** The internal business unit that processes the product of the customer for the processing business unit. */
    public BusinessUnit getInternalBUForProduct(long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException {
        // Matches like getInvoiceBUForProduct but also requires the processing unit; a NULL
        // internal unit reads as 0, which also yields null below.
        long buID = queryLong("select ca.INTERNALPROCESSINGBU_ID from CUSTOMERACTIVITIES ca, PRODUCT p, PRODUCTGROUP pg where ca.ACTIVITY_ID = pg.ACTIVITY_ID"
                + " and pg.PRODUCTGROUP_ID = p.PRODUCTGROUP_ID and ca.CUSTOMER_ID = ? and p.PRODUCT_ID = ? and ca.PROCESSBUSINESSUNIT_ID = ?", customerID, productID, processBusinessUnitID);
        return buID > 0 ? new BusinessUnit(buID) : null;
    }

    /** The processing business unit of the customer's activities for the web portal products. */
    public long getProcessBUForPWBProduct(long customerID) throws ServerArchipelException {
        // The lowest ACTIVITY_ID row with a processing unit decides; -1 when there is none.
        return queryLong("select PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID is not null"
                + " order by ACTIVITY_ID", customerID);
    }

    /** The lowest cut-off date and its invoicing business unit id of the customer's activities, null when none. */
    public List<Object> getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
        // Rows come in ascending cut-off order, so the first pass returns the earliest date and
        // the loop never reaches a second row; of two rows, the one with the earlier date is used.
        for (CustomerActivities ca : selectList("where CUSTOMER_ID = ? and CUTOFFDATE is not null order by CUTOFFDATE", customerID)) {
            List<Object> result = new ArrayList<>();
            result.add(ca.getCutOffDate());
            // The unit id is stored as a Long, or -1 when that row has no invoice unit.
            result.add(ca.getInvoiceBusinessUnit() == null ? -1L : ca.getInvoiceBusinessUnit().getID());
            return result;
        }
        return null;
    }

    /** The activities invoiced by the business unit whose cut-off date lies before the date. */
    public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(long invoiceBusinessUnitID, Date date) throws ServerArchipelException {
        // Rows without a cut-off date also count as not invoiced, and dated rows must lie strictly
        // before the given day; the list is copied into a new ArrayList.
        return new ArrayList<>(selectList("where INVOICEBUSINESSUNIT_ID = ? and (CUTOFFDATE is null or CUTOFFDATE < ?) order by CUSTOMER_ID",
                invoiceBusinessUnitID, day(date)));
    }

    public boolean areThereCustomerActivitiesNotInvocedForWI(long invoiceBusinessUnitID, Date cutOffDate, long wearerInventoryID) throws ServerArchipelException {
        // The subquery limits the count to the customer of the wearer inventory row; true when at
        // least one such activity exists.
        return queryLong("select count(*) from CUSTOMERACTIVITIES where INVOICEBUSINESSUNIT_ID = ? and (CUTOFFDATE is null or CUTOFFDATE < ?)"
                + " and CUSTOMER_ID in (select CUSTOMER_ID from WEARERINVENTORY where WEARERINVENTORY_ID = ?)", invoiceBusinessUnitID, day(cutOffDate),
                wearerInventoryID) > 0;
    }

    /** Sets the cut-off date of the activities invoiced by the business unit. */
    public void updateCutOffDateForCustomerActivities(Date cutOffDate, long invoiceBusinessUnitID) throws ServerArchipelException {
        // Changes every row of the invoice business unit, across all customers.
        execUpdate("update CUSTOMERACTIVITIES set CUTOFFDATE = ? where INVOICEBUSINESSUNIT_ID = ?", day(cutOffDate), invoiceBusinessUnitID);
    }

    /** The lowest cut-off date (as date number) of the activities invoiced by the session's business unit, 0 when none. */
    public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // min skips NULL cut-off dates and returns one row holding NULL when none remain,
            // which the check below turns into 0.
            stmt = Transaction.getConnection().prepareStatement("select min(CUTOFFDATE) from CUSTOMERACTIVITIES where INVOICEBUSINESSUNIT_ID = ?");
            // The unit comes from the current session, so a session with a current business unit
            // must exist when this is called.
            stmt.setLong(1, obvatia.bl.session.ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            // A non-null date is turned into a number by ABSDateUtils.fromDateToLong; no row or a
            // NULL minimum gives 0.
            return rs.next() && rs.getDate(1) != null ? obvatia.util.ABSDateUtils.fromDateToLong(rs.getDate(1)) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If handle returns instead of throwing, the result is 0, the same as when there is no
            // date.
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void updateInvoiceFrequencyForCustomer(long customerID, long invoiceFrequencyID) throws ServerArchipelException {
        // Sets the frequency on every activity row of the customer at once.
        execUpdate("update CUSTOMERACTIVITIES set INVOICEFREQUENCY_ID = ? where CUSTOMER_ID = ?", invoiceFrequencyID, customerID);
    }

    /** The activities of the customers the web user is linked to. */
    public List<CustomerActivities> getCustomerActivitiesForWebContact(WEBUser webUser, long customerID) throws ServerArchipelException {
        // The subquery makes the result empty when the customer is not linked to the web user.
        return selectList("where CUSTOMER_ID = ? and CUSTOMER_ID in (select CUSTOMER_ID from WEBUSERCUSTOMER where WEBUSER_ID = ?) order by ACTIVITY_ID",
                customerID, webUser.getID());
    }

    /**
     * Subquery for one product's activity through its product group; its placeholder takes the
     * product id and is bound after the placeholders written before it.
     */
    private static final String PRODUCT_ACTIVITY = "(select pg.ACTIVITY_ID from PRODUCT p, PRODUCTGROUP pg where p.PRODUCTGROUP_ID = pg.PRODUCTGROUP_ID and p.PRODUCT_ID = ?)";

    /**
     * Subquery for one weighing category's activity; its placeholder takes the category id.
     */
    private static final String WC_ACTIVITY = "(select ACTIVITY_ID from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ?)";

    /**
     * Builds Activities from ids only, in the order given.
     */
    private List<Activity> activities(List<Long> ids) {
        List<Activity> result = new ArrayList<>();
        for (long id : ids) {
            result.add(new Activity(id));
        }
        return result;
    }

    /**
     * Gives the first element, or null for an empty list.
     */
    private CustomerActivities firstOf(List<CustomerActivities> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** True when every business unit that processes the product group's activity for a customer also has the new activity for it. */
    public boolean doesAllBUinUsedHaveNewActivity(long productGroupID, long newActivityID, long oldActivityID) throws ServerArchipelException {
        // Counts old-activity rows of customers who have a product of the group in
        // PRODUCTLISTPERCUSTOMER and no new-activity row with the same processing unit; the answer
        // is true only for a count of 0. Values bind in the order old activity, product group, new
        // activity.
        return queryLong("select count(*) from CUSTOMERACTIVITIES o where o.ACTIVITY_ID = ? and o.CUSTOMER_ID in (select plpc.CUSTOMER_ID from"
                + " PRODUCTLISTPERCUSTOMER plpc, PRODUCT p where plpc.PRODUCT_ID = p.PRODUCT_ID and p.PRODUCTGROUP_ID = ?) and not exists"
                + " (select 1 from CUSTOMERACTIVITIES n where n.CUSTOMER_ID = o.CUSTOMER_ID and n.ACTIVITY_ID = ?"
                + " and n.PROCESSBUSINESSUNIT_ID = o.PROCESSBUSINESSUNIT_ID)", oldActivityID, productGroupID, newActivityID) == 0;
    }

    public boolean existsCAIncludeNotActivityRelCharges(long customerID) throws ServerArchipelException {
        // True when at least one of the customer's rows has the flag 'Y'.
        return queryLong("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and INCLUDENOTACTIVITYRELCHARGES = 'Y'", customerID) > 0;
    }

    /** Marks the customer's activity as the one that carries the charges not related to an activity (and no other). */
    public void setIncludeNotActivityRelCharges(long customerID, long activityID) throws ServerArchipelException {
        // One update sets 'Y' on the given activity's rows and 'N' on the customer's other rows,
        // so no other activity keeps the flag; an activity the customer lacks leaves every row
        // 'N'.
        execUpdate("update CUSTOMERACTIVITIES set INCLUDENOTACTIVITYRELCHARGES = case when ACTIVITY_ID = ? then 'Y' else 'N' end where CUSTOMER_ID = ?",
                activityID, customerID);
    }

    /** The activities of the customer with a current cut-off (active). */
    public List<Activity> getAllActiveActivitiesPerCustomer(long customerID, WebLanguagesDTO languages) throws ServerArchipelException {
        // A NULL flag counts as active, like any value other than 'Y'.
        return activities(queryLongs("select distinct ACTIVITY_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (FINALINVOICECREATED is null"
                + " or FINALINVOICECREATED <> 'Y') order by ACTIVITY_ID", customerID));
    }

    public List<Activity> getAllCustomerActivities(long customerID) throws ServerArchipelException {
        // Gives each activity id once, in ascending order.
        return activities(queryLongs("select distinct ACTIVITY_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? order by ACTIVITY_ID", customerID));
    }

    /** The customer's activities, those processed or invoiced by the business unit first when it is given. */
    public List<CustomerActivities> getAllCustomerActivities(long customerID, long currentBUID) throws ServerArchipelException {
        // The case expression sorts rows processed or invoiced by currentBUID ahead of the others,
        // then by ACTIVITY_ID; the unit id is bound twice, once for each comparison.
        return selectList("where CUSTOMER_ID = ? order by case when PROCESSBUSINESSUNIT_ID = ? or INVOICEBUSINESSUNIT_ID = ? then 0 else 1 end,"
                + " ACTIVITY_ID", customerID, currentBUID, currentBUID);
    }

    /** The customer's activities (of the activity when given; with checkDefaultBU only those processed by the customer's default business unit). */
    public List<CustomerActivities> getAllCustomerActivitiesExtraInfo(long customerID, long activityID, boolean checkDefaultBU) throws ServerArchipelException {
        // activityID is bound twice: when it is 0 or less, "? <= 0" is true and every activity
        // matches; otherwise only its own rows do. With checkDefaultBU, a correlated subquery
        // compares the processing unit with the customer's DEFAULTBUSINESSUNIT_ID.
        return selectList("where CUSTOMER_ID = ? and (? <= 0 or ACTIVITY_ID = ?)" + (checkDefaultBU ? " and PROCESSBUSINESSUNIT_ID ="
                + " (select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = CUSTOMERACTIVITIES.CUSTOMER_ID)" : "") + " order by ACTIVITY_ID",
                customerID, activityID, activityID);
    }

    public List<Activity> getAllCustomerActivitiesForWeb(List<Long> customerIDs, WebLanguagesDTO languages) throws ServerArchipelException {
        List<Long> ids = new ArrayList<>();
        // A null list is treated as empty, and one query runs for each customer.
        for (long customerID : customerIDs == null ? new ArrayList<Long>() : customerIDs) {
            for (Long id : queryLongs("select distinct ACTIVITY_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", customerID)) {
                // Keeps each activity id once, in the order first met across the customers.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return activities(ids);
    }

    public List<CustomerActivities> getAllCustomerActivitiesProcessedByPlantId(long customerID, long plantID) throws ServerArchipelException {
        // Keeps rows whose processing unit belongs to the plant.
        return selectList("where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)"
                + " order by ACTIVITY_ID", customerID, plantID);
    }

    /** The business units that process the customer's residential (weighing category) activities. */
    public List<BusinessUnit> getCustomerActivitiesBUsForResidential(long customerID) throws ServerArchipelException {
        // The activity must be one used by a weighing category marked RESIDENTIALLAUNDRY = 'Y';
        // each unit appears once.
        return businessUnits(queryLongs("select distinct PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID in"
                + " (select ACTIVITY_ID from WEIGHINGCATEGORY where RESIDENTIALLAUNDRY = 'Y')", customerID));
    }

    public CustomerActivities getCustomerActivityForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException {
        // Values bind customer first, then category; the first matching row or null.
        return firstOf(selectList("where CUSTOMER_ID = ? and ACTIVITY_ID = " + WC_ACTIVITY, customerID, weighingCategoryID));
    }

    /** The cut-off date of the customer's activity of the product. */
    public Date getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException {
        // Gives null both when no row matches and when that row has no cut-off date.
        CustomerActivities ca = firstOf(selectList("where CUSTOMER_ID = ? and ACTIVITY_ID = " + PRODUCT_ACTIVITY, customerID, productID));
        return ca == null ? null : ca.getCutOffDate();
    }

    /** The latest cut-off date of the customer's activities (with checkOnBU: of those invoiced by the customer's default invoice business unit). */
    public java.sql.Date getLastCutOffDate(long customerID, boolean checkOnBU) throws ServerArchipelException {
        // With checkOnBU the customer id is bound twice, because the subquery has its own
        // placeholder; coalesce falls back to DEFAULTBUSINESSUNIT_ID when the customer has no
        // default invoice unit.
        return maxDate("select max(CUTOFFDATE) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?" + (checkOnBU ? " and INVOICEBUSINESSUNIT_ID ="
                + " (select coalesce(DEFAULTINVOICEBUSINESSUNIT_ID, DEFAULTBUSINESSUNIT_ID) from CUSTOMER where CUSTOMER_ID = ?)" : ""),
                checkOnBU ? new Object[] {customerID, customerID} : new Object[] {customerID});
    }

    public java.sql.Date getMaxCutOffDate(long customerID) throws ServerArchipelException {
        return maxDate("select max(CUTOFFDATE) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", customerID);
    }

    private java.sql.Date maxDate(String sql, Object... values) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows(sql, values);
        // max over no rows still yields one row holding NULL; an empty result list also passes
        // null to asDate.
        Object value = rows.isEmpty() ? null : rows.get(0)[0];
        return DbUtils.asDate(value);
    }

    /** True when all the customer's activities have the same cut-off date. */
    public boolean sameCutOffDate(long customerID) throws ServerArchipelException {
        // count(distinct) skips NULL, so a customer with no rows, or with only NULL cut-offs,
        // gives 0, and 0 <= 1 makes the answer true.
        return queryLong("select count(distinct CUTOFFDATE) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?", customerID) <= 1;
    }

    public CustomerActivities getFirstCustomerActivities(long customerID) throws ServerArchipelException {
        // The row with the smallest CUSTOMERACTIVITIES_ID, or null when the customer has none.
        return firstOf(selectList("where CUSTOMER_ID = ? order by CUSTOMERACTIVITIES_ID", customerID));
    }

    public long getInternalBUForWeighingCategory(long processingBusinessUnitID, long customerID, long weighingCategoryID) throws ServerArchipelException {
        // Only rows with an internal unit are read, so -1 means none was found.
        return queryLong("select INTERNALPROCESSINGBU_ID from CUSTOMERACTIVITIES where PROCESSBUSINESSUNIT_ID = ? and CUSTOMER_ID = ?"
                + " and ACTIVITY_ID = " + WC_ACTIVITY + " and INTERNALPROCESSINGBU_ID is not null", processingBusinessUnitID, customerID, weighingCategoryID);
    }

    public long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException {
        // -1 when the customer has no row for the category's activity; a NULL invoice unit reads
        // as 0.
        return queryLong("select INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = " + WC_ACTIVITY,
                customerID, weighingCategoryID);
    }

    /** The business unit that invoices the customer's activity processed by the business unit, -1 when there is none. */
    public long getInvoicedBUForPrintQueueResidentialLabels(long customerID, long processBusinessUnitID) throws ServerArchipelException {
        // With several matching rows, the first one returned is used.
        return queryLong("select INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ?"
                + " and INVOICEBUSINESSUNIT_ID is not null", customerID, processBusinessUnitID);
    }

    public long getProcessBUForProduct(long customerID, long productID) throws ServerArchipelException {
        // -1 when no row matches; 0 when the matching row's processing unit is NULL.
        return queryLong("select PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = " + PRODUCT_ACTIVITY,
                customerID, productID);
    }

    /** The business unit (loaded) that processes the customer's activity of the product, null when there is none. */
    public BusinessUnit getProcessBUInfoForCustomerAndProduct(long customerID, long productID) throws ServerArchipelException {
        long buID = getProcessBUForProduct(customerID, productID);
        // Both -1 and 0 from the lookup lead to null here.
        if (buID <= 0) {
            return null;
        }
        BusinessUnit bu = new BusinessUnit(buID);
        // The unit's persistence delegate fills in its data before it is returned.
        getPersistenceDelegateByPO(BusinessUnit.class).loadInfo(bu);
        return bu;
    }

    /** The first business unit of the plant that processes an activity of the customer. */
    public BusinessUnit getProcessingBUFOrWebLabelPrinter(long plantID, long customerID) throws ServerArchipelException {
        // Among the units of the plant, the one on the customer's lowest ACTIVITY_ID row is used.
        long buID = queryLong("select ca.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES ca, BUSINESSUNIT bu where ca.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID"
                + " and bu.PLANT_ID = ? and ca.CUSTOMER_ID = ? order by ca.ACTIVITY_ID", plantID, customerID);
        return buID <= 0 ? null : new BusinessUnit(buID);
    }

    /**
     * True when an activity of the customer can be combined on one invoice with the activity: the other activities invoiced by the
     * invoice business unit have the same invoice frequency and cut-off date.
     */
    public boolean isActivitiyPerCustomerCombinable(long customerID, long processBusinessUnitID, long activityID, long invoiceBUID,
            long invoiceFrequencyID, Date cutOffDate) throws ServerArchipelException {
        // Counts the customer's other rows for the same invoice unit whose frequency or cut-off
        // date differs, leaving out the row with this activity and processing unit; combinable
        // only when the count is 0. Rows with a NULL frequency or date are not counted, since <>
        // with NULL is never true.
        return queryLong("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ? and not (ACTIVITY_ID = ?"
                + " and PROCESSBUSINESSUNIT_ID = ?) and (INVOICEFREQUENCY_ID <> ? or CUTOFFDATE <> ?)", customerID, invoiceBUID, activityID,
                processBusinessUnitID, invoiceFrequencyID, day(cutOffDate)) == 0;
    }

    /** True when the activity may be processed by the new processing/internal business units: no other row of it has those. */
    public boolean isCombinationAllowedForSameActivity(long customerID, long activityID, long processingBuID, long internalBuID, long prevProcessingBuID,
            long prevInternalBuID) throws ServerArchipelException {
        // coalesce maps a NULL internal unit to -1, so callers pass -1 for none. The row being
        // edited, matched by its previous units, is excluded so it does not clash with itself.
        return queryLong("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ?"
                + " and coalesce(INTERNALPROCESSINGBU_ID, -1) = ? and not (PROCESSBUSINESSUNIT_ID = ? and coalesce(INTERNALPROCESSINGBU_ID, -1) = ?)",
                customerID, activityID, processingBuID, internalBuID, prevProcessingBuID, prevInternalBuID) == 0;
    }

    public boolean isDefinedCustomerActivity(long customerID, long activityID, long processingBUID, int internalBUID, boolean checkInternal)
            throws ServerArchipelException {
        // checkInternal is bound as 'Y' or 'N': with 'N' the internal unit test is skipped, and
        // with 'Y' it must equal internalBUID, where -1 stands for none.
        return queryLong("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ?"
                + " and (? = 'N' or coalesce(INTERNALPROCESSINGBU_ID, -1) = ?)", customerID, activityID, processingBUID, checkInternal ? "Y" : "N",
                internalBUID) > 0;
    }

    public boolean isDefinedCustomerActivity(long customerID, long activityID, long processingBUID, long internalBUID, long invoiceBUID)
            throws ServerArchipelException {
        // All five values must match on one row, with -1 standing for no internal unit.
        return queryLong("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ?"
                + " and coalesce(INTERNALPROCESSINGBU_ID, -1) = ? and INVOICEBUSINESSUNIT_ID = ?", customerID, activityID, processingBUID,
                internalBUID, invoiceBUID) > 0;
    }

    public boolean isInvoicedByDifferentBU(long customerID, long invoiceBUID) throws ServerArchipelException {
        // True when any row is invoiced by another unit; rows with a NULL invoice unit do not
        // count.
        return queryLong("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID <> ?", customerID, invoiceBUID) > 0;
    }

    public void removeCustomerActivities(long customerID, long activityID, long processingBuID) throws ServerArchipelException {
        // Deletes every row of that customer, activity and processing unit, whatever its internal
        // unit.
        execUpdate("delete from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ?", customerID, activityID,
                processingBuID);
    }

    /** Moves the customer's activity (customerID <= 0: of all customers) from the old processing business unit to the new one. */
    public void updateRentBusinessUnit(long newProcessingBU, long customerID, long activityID, long oldProcessingBU) throws ServerArchipelException {
        // customerID is bound twice: a value of 0 or less matches every customer, otherwise only
        // that customer's rows change.
        execUpdate("update CUSTOMERACTIVITIES set PROCESSBUSINESSUNIT_ID = ? where (? <= 0 or CUSTOMER_ID = ?) and ACTIVITY_ID = ?"
                + " and PROCESSBUSINESSUNIT_ID = ?", newProcessingBU, customerID, customerID, activityID, oldProcessingBU);
    }

    public List<CustomerActivities> getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID) throws ServerArchipelException {
        // A null separateInvoice skips the SEPARATEINVOICE filtering entirely.
        return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, null, -1, -1, false);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // Returns -1 when there is no row, which stays distinct from the 0 that a NULL value reads
        // as.
        return result.isEmpty() ? -1 : result.get(0);
    }

    /** Runs a select of one number column with the given values bound; the values of all rows (null read as 0). */
    protected List<Long> queryLongs(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                // Values bind with setObject from position 1 in order, so their count and order
                // must match the placeholders.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // getLong returns 0 for a NULL value.
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the values read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            // Returns the number of rows the statement changed.
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If handle returns instead of throwing, a failure reports 0 rows changed.
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }
}
