/*
 * Maps DistributionPoint objects to and from DISTRIBUTIONPOINT rows and answers lookups of
 * distribution points by department, customer, delivery point, web user, barcode, delivery scan
 * and unique item. create and store bind the fifteen columns by position, sharing the tail through
 * setRemarksAndCodes, and readRow reads the LOAD column order back, so the SQL column lists and
 * these methods must change together. List queries go through selectList, which appends a where
 * clause to the LOAD column list and binds values positionally; single-number lookups go through
 * queryLong, where -1 means no row. After reading, the department, cost center and delivery point
 * are id-only stubs, and loadDepartmentInfo fills the department and its customer when a caller
 * wants more.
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
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of DistributionPoint (table DISTRIBUTIONPOINT). */
@Repository
public class PDDistributionPoint extends PersistenceDelegate<DistributionPoint> {

    /**
     * The constructor fills the inherited SQL strings. CREATE's order (id first), STORE's order
     * (id last) and LOAD's order are what create, store, setRemarksAndCodes and readRow rely on by
     * position.
     */
    public PDDistributionPoint() {
        this.TABLENAME = "DISTRIBUTIONPOINT";
        this.CREATE = "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, DESCRIPTION, DISTRIBUTIONPOINTNUMBER, REMARKONPACKINGNOTE, SYSTEMUSER_ID, TIMESTAMP, CODE, REMARKONDELIVERYNOTE, PACKREMARKENDDATE, DELIVERREMARKENDDATE, PROOFOFVISITBARCODE) values (" + getParams(15) + ")";
        this.LOAD = "select DISTRIBUTIONPOINT_ID, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, DESCRIPTION, DISTRIBUTIONPOINTNUMBER, REMARKONPACKINGNOTE, SYSTEMUSER_ID, TIMESTAMP, CODE, REMARKONDELIVERYNOTE, PACKREMARKENDDATE, DELIVERREMARKENDDATE, PROOFOFVISITBARCODE from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?";
        this.STORE = "update DISTRIBUTIONPOINT set ACTIVE = ?, COSTCENTER_ID = ?, DELIVERYPOINT_ID = ?, DEPARTMENT_ID = ?, DESCRIPTION = ?, DISTRIBUTIONPOINTNUMBER = ?, REMARKONPACKINGNOTE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, CODE = ?, REMARKONDELIVERYNOTE = ?, PACKREMARKENDDATE = ?, DELIVERREMARKENDDATE = ?, PROOFOFVISITBARCODE = ? where DISTRIBUTIONPOINT_ID = ?";
        this.REMOVE = "delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, DistributionPoint obj, long sysUserID) throws Exception {
        // The id comes from getTableNextID before any binding. It is set on obj only after the
        // insert has run, so a failed insert leaves obj's id as it was.
        long id = getTableNextID(Transaction.getConnection(), "DISTRIBUTIONPOINT");
        int index = 1;
        stmt.setLong(index++, id);
        
        // The active flag is stored as "Y"/"N"; readRow reads anything other than "Y" as false.
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        setRef(stmt, index++, obj.getCostCenter());
        setRef(stmt, index++, obj.getDeliveryPoint());
        setRef(stmt, index++, obj.getDepartment());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, obj.getDistributionPointNumber());
        stmt.setString(index++, obj.getRemarkOnPackingNote());
        // The acting system user and the application server's current time are written on every
        // create and store.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // Binds positions 11 to 15; the returned index is not needed because nothing follows in
        // the insert.
        setRemarksAndCodes(stmt, index, obj);
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DistributionPoint obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        setRef(stmt, index++, obj.getCostCenter());
        setRef(stmt, index++, obj.getDeliveryPoint());
        setRef(stmt, index++, obj.getDepartment());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, obj.getDistributionPointNumber());
        stmt.setString(index++, obj.getRemarkOnPackingNote());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // Binds positions 10 to 14 and returns 15, the position of DISTRIBUTIONPOINT_ID in the
        // where clause.
        index = setRemarksAndCodes(stmt, index, obj);
        stmt.setLong(index, obj.getID());
        // An update that matches no row becomes an SQLException instead of passing without effect.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DistributionPoint obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // No row for the id is reported with the same SQLException that store uses.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement stays with the caller that passed it
            // in.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, DistributionPoint obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setActive("Y".equals(rs.getString(2)));
            // getLong returns 0 for NULL, so wasNull tells a missing reference apart from id 0. A
            // NULL leaves the reference already on obj unchanged.
            long costCenterID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setCostCenter(new CostCenter(costCenterID));
            }
            long deliveryPointID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
            }
            long departmentID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setDepartment(new Department(departmentID));
            }
            obj.setDescription(rs.getString(6));
            obj.setDistributionPointNumber(rs.getLong(7));
            obj.setRemarkOnPackingNote(rs.getString(8));
            obj.setSystemUserID(rs.getLong(9));
            obj.setTimestamp(rs.getTimestamp(10));
            // The CODE column holds the legacy distribution point number.
            obj.setLegacyDistributionPointNumber(rs.getString(11));
            obj.setRemarkOnDeliveryNote(rs.getString(12));
            // DbUtils.asDate converts the driver's column object for both remark end dates.
            obj.setPackRemarkEndDate(DbUtils.asDate(rs.getObject(13)));
            obj.setDeliverRemarkEndDate(DbUtils.asDate(rs.getObject(14)));
            obj.setProofOfVisitBarcode(rs.getString(15));
    }

    /** The legacy number (CODE), delivery note remark, remark end dates and proof of visit barcode from the index on; the index after them. */
    private static int setRemarksAndCodes(PreparedStatement stmt, int index, DistributionPoint obj) throws SQLException {
        // CODE is filled from the legacy distribution point number, which readRow reads back from
        // the same column.
        stmt.setString(index++, obj.getLegacyDistributionPointNumber());
        stmt.setString(index++, obj.getRemarkOnDeliveryNote());
        stmt.setDate(index++, obj.getPackRemarkEndDate());
        stmt.setDate(index++, obj.getDeliverRemarkEndDate());
        stmt.setString(index++, obj.getProofOfVisitBarcode());
        return index;
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<DistributionPoint> selectList(String where, Object... values) throws ServerArchipelException {
        List<DistributionPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended after "from DISTRIBUTIONPOINT " as given, so callers include their
            // own "where" keyword, or pass "" for all rows.
            stmt = Transaction.getConnection().prepareStatement("select DISTRIBUTIONPOINT_ID, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, DESCRIPTION, DISTRIBUTIONPOINTNUMBER, REMARKONPACKINGNOTE, SYSTEMUSER_ID, TIMESTAMP, CODE, REMARKONDELIVERYNOTE, PACKREMARKENDDATE, DELIVERREMARKENDDATE, PROOFOFVISITBARCODE from DISTRIBUTIONPOINT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DistributionPoint obj = new DistributionPoint();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; the rows read so far are returned only
            // if handle returns normally.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<DistributionPoint> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or a null where from getSQLWhere, returns every distribution point.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<DistributionPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Unlike selectList, this adds the "where" keyword itself; doBindVariables binds the
            // criteria's values.
            stmt = Transaction.getConnection().prepareStatement("select DISTRIBUTIONPOINT_ID, ACTIVE, COSTCENTER_ID, DELIVERYPOINT_ID, DEPARTMENT_ID, DESCRIPTION, DISTRIBUTIONPOINTNUMBER, REMARKONPACKINGNOTE, SYSTEMUSER_ID, TIMESTAMP, CODE, REMARKONDELIVERYNOTE, PACKREMARKENDDATE, DELIVERREMARKENDDATE, PROOFOFVISITBARCODE from DISTRIBUTIONPOINT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DistributionPoint obj = new DistributionPoint();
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
        // A reference without an id is written as SQL NULL typed NUMERIC.
        if (DbUtils.idOf(po) == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    private DistributionPoint first(List<DistributionPoint> list) {
        // Returns null for an empty list. With several rows it returns the one the query's order
        // puts first, which is arbitrary when the query has no order by.
        return list.isEmpty() ? null : list.get(0);
    }

    public long getCustomerOfDistributionPoint(long distributionPointID) throws ServerArchipelException {
        // Returns -1 when the point is unknown or has no department, because the join then yields
        // no row.
        return queryLong("select d.CUSTOMER_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.DEPARTMENT_ID = d.DEPARTMENT_ID"
                + " and dp.DISTRIBUTIONPOINT_ID = ?", distributionPointID);
    }

    public long getDeliveryPointForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        // Returns -1 for an unknown point; a point without a delivery point reads as 0.
        return queryLong("select DELIVERYPOINT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?", distributionPointID);
    }

    /** The distribution point with its department (and customer) and delivery point loaded. */
    public DistributionPoint getDistributionPointDetailsForECA(long distributionPointID) throws ServerArchipelException {
        // Also loads the department and its customer, so the point comes back with two levels
        // filled.
        DistributionPoint dp = first(selectList("where DISTRIBUTIONPOINT_ID = ?", distributionPointID));
        if (dp != null) {
            loadDepartmentInfo(dp);
        }
        return dp;
    }

    public DistributionPoint getDistributionPointForCleanReturnWeighing(long distributionPointID) throws ServerArchipelException {
        // Gives the same result as getDistributionPointDetailsForECA.
        return getDistributionPointDetailsForECA(distributionPointID);
    }

    /** The distribution point of the unique item pool. */
    public DistributionPoint getDistributionPointForUniqueItemCRBL(long uniqueItemPoolID) throws ServerArchipelException {
        // The parameter is matched against UNIQUEITEM_ID, and that item's DISTRIBUTIONPOINT_ID
        // picks the point; the result is null when either is missing.
        return first(selectList("where DISTRIBUTIONPOINT_ID = (select DISTRIBUTIONPOINT_ID from UNIQUEITEM where UNIQUEITEM_ID = ?)",
                uniqueItemPoolID));
    }

    public List<DistributionPoint> getDistributionPointsForDepartment(long departmentID) throws ServerArchipelException {
        return selectList("where DEPARTMENT_ID = ? order by DISTRIBUTIONPOINTNUMBER", departmentID);
    }

    /** The first distribution point of the customer's departments. */
    public DistributionPoint getFirstDistributionPointOfCustomer(long customerID) throws ServerArchipelException {
        // ACTIVE desc puts "Y" before "N", so any active point comes before any inactive one.
        // Example: inactive number 1 and active number 4 give number 4. Numbers are compared
        // across all of the customer's departments.
        return first(selectList("where DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ?)"
                + " order by ACTIVE desc, DISTRIBUTIONPOINTNUMBER", customerID));
    }

    /** The id of the first distribution point of the department (only active ones when asked), -1 when none. */
    public long getFirstDistributionPointOfDepartment(long departmentID, boolean onlyActive) throws ServerArchipelException {
        // Returns -1 when the department has no matching point.
        return queryLong("select DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT where DEPARTMENT_ID = ?"
                + (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by DISTRIBUTIONPOINTNUMBER", departmentID);
    }

    /** The distribution points of the department, only the active ones when asked. */
    public List<DistributionPoint> loadAll(long departmentID, boolean onlyActive) throws ServerArchipelException {
        return selectList("where DEPARTMENT_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by DISTRIBUTIONPOINTNUMBER", departmentID);
    }

    /** Loads the department (with its customer) of the distribution point. */
    public void loadDepartmentInfo(DistributionPoint dp) throws ServerArchipelException {
        // A point without a department has nothing to load.
        if (dp.getDepartment() == null) {
            return;
        }
        // Department's own loadInfo fills the stub in place and gives it an id-only customer,
        // which is then loaded too: up to two extra queries per point.
        getPersistenceDelegateByPO(Department.class).loadInfo(dp.getDepartment());
        if (dp.getDepartment().getCustomer() != null) {
            getPersistenceDelegateByPO(obvatia.bl.customer.Customer.class).loadInfo(dp.getDepartment().getCustomer());
        }
    }

    public void loadInfoForScanning(DistributionPoint dp) throws ServerArchipelException {
        // loadInfo must come first so that the department reference exists before it is loaded.
        loadInfo(dp);
        loadDepartmentInfo(dp);
    }

    public void loadRelatedInfo(DistributionPoint dp) throws ServerArchipelException {
        // Loads the same data as loadInfoForScanning.
        loadInfoForScanning(dp);
    }

    /**
     * Holds one placeholder, the customer id, which comes first in the queries that open with this
     * clause.
     */
    private static final String DP_CUSTOMER = "DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ?)";

    private static String inList(int count) {
        // Example: inList(3) gives " in (?, ?, ?)". inList(0) gives " in (null)", which matches no
        // row; callers return early on empty lists anyway.
        return " in (" + (count == 0 ? "null" : String.join(", ", java.util.Collections.nCopies(count, "?"))) + ")";
    }

    /** Variable-service buttons: the list as given (no more is stored per button). */
    public List<VariableServiceShortcutDetails> getVSButtonsInfo(List<VariableServiceShortcutDetails> list) {
        // Returns the same list instance, unchanged.
        return list;
    }

    public List<VariableServiceShortcutDetails> determineLabelInfoOptions(List<VariableServiceShortcutDetails> list) {
        // Returns the same list instance, unchanged.
        return list;
    }

    /**
     * The active distribution points of the customer (webUserID > 0: of the departments of the web user), by description or number;
     * stockRelevant: only those that have product list lines.
     */
    public List<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean withInactive, boolean sortOnDescription,
            boolean stockRelevant) throws ServerArchipelException {
        // Binds the customer id, then the web user id or -1. With webUserID 0 or less, "-1 = ?"
        // bound to -1 is always true and keeps the placeholder count fixed. withInactive true
        // drops the ACTIVE filter.
        return selectList("where " + DP_CUSTOMER + (withInactive ? "" : " and ACTIVE = 'Y'")
                + (webUserID > 0 ? " and DEPARTMENT_ID in (select wd.DEPARTMENT_ID from WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wuc where wd.WEBUSERCUSTOMER_ID = wuc.WEBUSERCUSTOMER_ID and wuc.WEBUSER_ID = ?)" : " and -1 = ?")
                + (stockRelevant ? " and DISTRIBUTIONPOINT_ID in (select DISTRIBUTIONPOINT_ID from PRODUCTLISTPERDISTRIBUTIONPOINT)" : "")
                + (sortOnDescription ? " order by DESCRIPTION" : " order by DISTRIBUTIONPOINTNUMBER"), customerID, webUserID > 0 ? webUserID : -1);
    }

    public List<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean withInactive, boolean sortOnDescription)
            throws ServerArchipelException {
        // Passes stockRelevant as false, so points without product list lines are included.
        return getAllActiveDistrPointsForCust(customerID, webUserID, withInactive, sortOnDescription, false);
    }

    /** The customer's active distribution points, each with whether stock is allocated to it (count schedule lines) on the date. */
    public List<DepartmentStockForWeb> getAllActiveDistrPointsForCustWithAllocationStatus(long customerID, long stockCountScheduleID, Date allocationDate)
            throws ServerArchipelException {
        List<DepartmentStockForWeb> result = new ArrayList<>();
        // Gets active points only, with no web user filter, sorted by description; each point then
        // costs one count query.
        for (DistributionPoint dp : getAllActiveDistrPointsForCust(customerID, -1, false, true, false)) {
            boolean allocated = queryLong("select count(*) from STOCKCOUNTSCHEDULEDIST where DISTRIBUTIONPOINT_ID = ? and STOCKCOUNTSCHEDULE_ID = ?",
                    dp.getID(), stockCountScheduleID) > 0;
            result.add(new DepartmentStockForWeb(dp.getID(), dp.getDescription(), allocated));
        }
        return result;
    }

    /** The distribution points of the customer's department (costCenterID > 0: of that cost center; active: only active ones). */
    public List<DistributionPoint> getAllDistrPontsForCustomerAndDepartment(long customerID, long departmentID, long costCenterID, boolean active)
            throws ServerArchipelException {
        // Binds customerID, departmentID, then costCenterID twice; a cost center of 0 or less
        // means any cost center.
        return selectList("where " + DP_CUSTOMER + " and DEPARTMENT_ID = ? and (? <= 0 or COSTCENTER_ID = ?)" + (active ? " and ACTIVE = 'Y'" : "")
                + " order by DISTRIBUTIONPOINTNUMBER", customerID, departmentID, costCenterID, costCenterID);
    }

    public List<DistributionPoint> getAllDistrPontsForCustomerAndDepartment(long customerID, long departmentID, int costCenterID, boolean active)
            throws ServerArchipelException {
        // Widens the int cost center to long and calls the long overload.
        return getAllDistrPontsForCustomerAndDepartment(customerID, departmentID, (long) costCenterID, active);
    }

    public List<DistributionPoint> getAllDistrPontsForCustomerAndDepartmentForWeb(long customerID, long departmentID, long webUserID, long costCenterID)
            throws ServerArchipelException {
        // Binds seven values: customer, then department, cost center and web user twice each. Each
        // "? <= 0 or" turns its filter off for 0 or less. A positive web user with no linked
        // departments gets an empty list.
        return selectList("where " + DP_CUSTOMER + " and (? <= 0 or DEPARTMENT_ID = ?) and (? <= 0 or COSTCENTER_ID = ?) and ACTIVE = 'Y'"
                + " and (? <= 0 or DEPARTMENT_ID in (select wd.DEPARTMENT_ID from WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wuc where wd.WEBUSERCUSTOMER_ID = wuc.WEBUSERCUSTOMER_ID and wuc.WEBUSER_ID = ?)) order by DISTRIBUTIONPOINTNUMBER",
                customerID, departmentID, departmentID, costCenterID, costCenterID, webUserID, webUserID);
    }

    /** The distribution points of the customers (of departments with the description when given), with their departments loaded. */
    public List<DistributionPoint> getAllDistributionPointsForCustomer(List<Long> customerIDs, String departmentDesc, boolean onlyActive)
            throws ServerArchipelException {
        // Returns a new empty list for a null or empty id list without querying, which keeps
        // inList(0) from being used.
        if (customerIDs == null || customerIDs.isEmpty()) {
            return new ArrayList<>();
        }
        // The customer ids come first and the description last, matching the order of the
        // placeholders in the text below.
        List<Object> values = new ArrayList<>(customerIDs);
        if (departmentDesc != null) {
            values.add(departmentDesc);
        }
        // The description is matched against DEPARTMENT.DESCRIPTION inside the subquery, while the
        // ACTIVE filter applies to the distribution point itself.
        List<DistributionPoint> list = selectList("where DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID" + inList(customerIDs.size())
                + (departmentDesc != null ? " and DESCRIPTION = ?" : "") + ")" + (onlyActive ? " and ACTIVE = 'Y'" : "")
                + " order by DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER", values.toArray());
        for (DistributionPoint dp : list) {
            // Loads the department and customer separately for every point.
            loadDepartmentInfo(dp);
        }
        return list;
    }

    public List<DistributionPoint> getAllDistributionPointsForDeliveryPoint(long deliveryPointID) throws ServerArchipelException {
        return selectList("where DELIVERYPOINT_ID = ? order by DISTRIBUTIONPOINTNUMBER", deliveryPointID);
    }

    /**
     * Binds the customer number first, then the department number; both are numbers, not ids.
     */
    private static final String DEP_BY_NUMBERS = "DEPARTMENT_ID in (select d.DEPARTMENT_ID from DEPARTMENT d, CUSTOMER c where d.CUSTOMER_ID = c.CUSTOMER_ID"
            + " and c.CUSTOMERNUMBER = ? and d.DEPARTMENTNUMBER = ?)";

    public List<DistributionPoint> getAllDistributionPointsForDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException {
        return selectList("where " + DEP_BY_NUMBERS + " order by DISTRIBUTIONPOINTNUMBER", customerNumber, departmentNumber);
    }

    /** The active distribution points of the department (by customer and department number) that are linked to a delivery point. */
    public List<DistributionPoint> getAllLinkDistributionPointsForDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException {
        // Keeps only active points that have a delivery point.
        return selectList("where " + DEP_BY_NUMBERS + " and DELIVERYPOINT_ID is not null and ACTIVE = 'Y' order by DISTRIBUTIONPOINTNUMBER",
                customerNumber, departmentNumber);
    }

    public String getDistributionPointDesc(long distributionPointID) throws ServerArchipelException {
        // Returns null when the id is unknown.
        DistributionPoint dp = first(selectList("where DISTRIBUTIONPOINT_ID = ?", distributionPointID));
        return dp == null ? null : dp.getDescription();
    }

    /** The customer's distribution points at the delivery point (loadMore: with their departments loaded). */
    public List<DistributionPoint> getDistributionPointForCustomerDelivPoint(long customerID, long deliveryPointID, boolean onlyActive, boolean loadMore)
            throws ServerArchipelException {
        // Binds customerID before deliveryPointID, in placeholder order.
        List<DistributionPoint> list = selectList("where " + DP_CUSTOMER + " and DELIVERYPOINT_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "")
                + " order by DISTRIBUTIONPOINTNUMBER", customerID, deliveryPointID);
        if (loadMore) {
            for (DistributionPoint dp : list) {
                loadDepartmentInfo(dp);
            }
        }
        return list;
    }

    /** The customer's distribution points at the delivery point that were delivery-scanned for the route control's driving date. */
    public List<DistributionPoint> getDistributionPointForDeliveryScan(long customerID, long deliveryPointID, Date drivingDate, long routeControlID,
            long processBusinessUnitID) throws ServerArchipelException {
        // Binds customer, delivery point, route control, date, then business unit twice, in
        // placeholder order. The date becomes a java.sql.Date; a null date compared with "="
        // matches no row. A business unit of 0 or less means any.
        return selectList("where " + DP_CUSTOMER + " and DELIVERYPOINT_ID = ? and ACTIVE = 'Y' and DISTRIBUTIONPOINT_ID in (select DISTRIBUTIONPOINT_LINK_ID"
                + " from DELIVERYSCAN where ROUTECONTROL_ID = ? and PLANNEDDELIVERYDATE = ? and (? <= 0 or BUSINESSUNIT_ID = ?)) order by DISTRIBUTIONPOINTNUMBER",
                customerID, deliveryPointID, routeControlID, drivingDate == null ? null : new java.sql.Date(drivingDate.getTime()),
                processBusinessUnitID, processBusinessUnitID);
    }

    public DistributionPoint getDistributionPointForProofOfVisitBarcode(String barcode, boolean onlyActive) throws ServerArchipelException {
        // There is no order by, so when several points share the barcode, which one is returned is
        // not fixed.
        return first(selectList("where PROOFOFVISITBARCODE = ?" + (onlyActive ? " and ACTIVE = 'Y'" : ""), barcode));
    }

    public List<DistributionPoint> getDistributionPointsforMultipleDepartments(List<Long> departmentIDs, boolean onlyActive, boolean loadDepartments)
            throws ServerArchipelException {
        // Returns a new empty list for a null or empty id list without querying.
        if (departmentIDs == null || departmentIDs.isEmpty()) {
            return new ArrayList<>();
        }
        // The ids are passed as the varargs array, one per placeholder from inList.
        List<DistributionPoint> list = selectList("where DEPARTMENT_ID" + inList(departmentIDs.size()) + (onlyActive ? " and ACTIVE = 'Y'" : "")
                + " order by DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER", departmentIDs.toArray());
        if (loadDepartments) {
            for (DistributionPoint dp : list) {
                loadDepartmentInfo(dp);
            }
        }
        return list;
    }

    /** The distribution point with its department loaded. */
    public DistributionPoint getInfo(long distributionPointID) throws ServerArchipelException {
        // Returns null for an unknown id; otherwise the department and its customer are loaded.
        DistributionPoint dp = first(selectList("where DISTRIBUTIONPOINT_ID = ?", distributionPointID));
        if (dp != null) {
            loadDepartmentInfo(dp);
        }
        return dp;
    }

    public long getNextAvailableDistributionPointNumber(long departmentID) throws ServerArchipelException {
        // max() yields one row; with no points its NULL reads as 0, so the first number is 1.
        // Example: highest number 7 gives 8. Math.max also turns queryLong's -1 into 0.
        return Math.max(queryLong("select max(DISTRIBUTIONPOINTNUMBER) from DISTRIBUTIONPOINT where DEPARTMENT_ID = ?", departmentID), 0) + 1;
    }

    public int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException {
        // The count is cast to int.
        return (int) queryLong("select count(*) from DISTRIBUTIONPOINT where " + DP_CUSTOMER, customerID);
    }

    public int getNoDistrPointsPerCustomer(long customerID, boolean active) throws ServerArchipelException {
        // The flag is compared as "Y" or "N".
        return (int) queryLong("select count(*) from DISTRIBUTIONPOINT where " + DP_CUSTOMER + " and ACTIVE = ?", customerID, active ? "Y" : "N");
    }

    public long getNumberOfActiveDistributionPointsForCustomerID(long customerID) throws ServerArchipelException {
        return getNoDistrPointsPerCustomer(customerID, true);
    }

    /** The transport articles (containers) of the customer's distribution points. */
    public long getNumberOfTransportArticlesForCustomerID(long customerID) throws ServerArchipelException {
        // Counts CONTAINER rows whose distribution point belongs to one of the customer's
        // departments.
        return queryLong("select count(*) from CONTAINER where DISTRIBUTIONPOINT_ID in (select DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT where "
                + DP_CUSTOMER + ")", customerID);
    }

    /** Sets the packing note (or delivery note) remark, with its end date, of the distribution point (distrPointID <= 0: of all of the department). */
    public void updateRemarkOnDistributionPoint(boolean isPackingNoteRemark, long distrPointID, long departmentID, String remark, Date endDate)
            throws ServerArchipelException {
        // Picks the remark column and its end date column for packing notes or delivery notes.
        String columns = isPackingNoteRemark ? "REMARKONPACKINGNOTE = ?, PACKREMARKENDDATE = ?" : "REMARKONDELIVERYNOTE = ?, DELIVERREMARKENDDATE = ?";
        // Binds remark, date, then distrPointID three times and departmentID. With distrPointID
        // above 0 only that point changes; otherwise every point of the department does. A null
        // endDate writes NULL.
        DbUtils.update("update DISTRIBUTIONPOINT set " + columns + " where (? > 0 and DISTRIBUTIONPOINT_ID = ?) or (? <= 0 and DEPARTMENT_ID = ?)",
                remark, endDate == null ? null : new java.sql.Date(endDate.getTime()), distrPointID, distrPointID, distrPointID, departmentID);
    }

    /** The department's distribution points (only active ones when asked), with their departments loaded when extra info is asked. */
    public List<DistributionPoint> loadAll(long departmentID, boolean onlyActive, boolean loadExtraInfo, boolean fromSalesOrder) throws ServerArchipelException {
        // The department data is loaded only when loadExtraInfo is set, one load per point.
        List<DistributionPoint> list = loadAll(departmentID, onlyActive);
        if (loadExtraInfo) {
            for (DistributionPoint dp : list) {
                loadDepartmentInfo(dp);
            }
        }
        return list;
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // -1 means no row at all; a NULL in the first row reads as 0.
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
                // setObject leaves the SQL type to the driver, based on each value's Java type.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // getLong returns 0 for a NULL column.
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
