/*
 * Maps delivery points to and from the DELIVERYPOINT table. The constructor sets the SQL that the
 * inherited persistence code runs, and create, store and loadInfo bind or read the columns in that
 * SQL's order. Every query goes through selectList or getCollection, which read rows with readRow.
 * Customer, address and other references come back as objects that hold only an ID, and are loaded
 * through their own delegates only where a method does so. All statements use the connection of
 * the current Transaction.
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
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of DeliveryPoint (table DELIVERYPOINT). */
@Repository
public class PDDeliveryPoint extends PersistenceDelegate<DeliveryPoint> {

    /**
     * Create, store and readRow bind or read values in the column order of CREATE, LOAD and STORE.
     * A new column must go in at the same position in each of them and in the select lists of
     * selectList and getCollection.
     */
    public PDDeliveryPoint() {
        this.TABLENAME = "DELIVERYPOINT";
        this.CREATE = "insert into DELIVERYPOINT (DELIVERYPOINT_ID, ACTIVE, CODE, CUSTOMER_ID, DELIVERYADDRESS_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select DELIVERYPOINT_ID, ACTIVE, CODE, CUSTOMER_ID, DELIVERYADDRESS_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINT where DELIVERYPOINT_ID = ?";
        this.STORE = "update DELIVERYPOINT set ACTIVE = ?, CODE = ?, CUSTOMER_ID = ?, DELIVERYADDRESS_ID = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYPOINT_ID = ?";
        this.REMOVE = "delete from DELIVERYPOINT where DELIVERYPOINT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, DeliveryPoint obj, long sysUserID) throws Exception {
        // The new ID comes from getTableNextID for this table, not from a sequence. It is bound
        // first because DELIVERYPOINT_ID leads the CREATE column list.
        long id = getTableNextID(Transaction.getConnection(), "DELIVERYPOINT");
        int index = 1;
        stmt.setLong(index++, id);
        
        // The active flag is written as "Y" or "N". readRow treats anything other than "Y" as
        // inactive.
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getDeliveryAddress());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, sysUserID);
        // This is the last placeholder, so the index is not incremented. The timestamp is the
        // server's local time at the insert.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The ID is set on the object only after the insert ran, so an insert that throws leaves
        // the object's ID unchanged.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DeliveryPoint obj, long sysUserID) throws Exception {
        // The values go in STORE's order: the seven data columns, then the ID for the where
        // clause.
        int index = 1;
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.getCode());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getDeliveryAddress());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // An update that changes no row means no row has this ID. An SQLException is raised so the
        // lost update does not pass silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DeliveryPoint obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The statement is prepared by the caller from LOAD and is not closed here; only the
            // result set is. A missing row raises an SQLException.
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
    protected void readRow(ResultSet rs, DeliveryPoint obj) throws SQLException {
            // Columns are read by position 1 to 8, so the select lists of LOAD, selectList and
            // getCollection must keep this order.
            obj.setID(rs.getLong(1));
            obj.setActive("Y".equals(rs.getString(2)));
            obj.setCode(rs.getString(3));
            // getLong gives 0 for an SQL NULL, so wasNull decides. On NULL the reference is left
            // as it was. Otherwise it becomes a Customer holding only the ID, with its other
            // fields unloaded.
            long customerID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            long deliveryAddressID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setDeliveryAddress(new Address(deliveryAddressID));
            }
            obj.setDescription(rs.getString(6));
            obj.setSystemUserID(rs.getLong(7));
            obj.setTimestamp(rs.getTimestamp(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<DeliveryPoint> selectList(String where, Object... values) throws ServerArchipelException {
        List<DeliveryPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text follows the table name after a single space, so callers pass whole
            // clauses with their keywords ("where ...", "order by ..."). An empty string selects
            // every row.
            stmt = Transaction.getConnection().prepareStatement("select DELIVERYPOINT_ID, ACTIVE, CODE, CUSTOMER_ID, DELIVERYADDRESS_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINT " + where);
            // The values are bound in order to placeholders 1 to n with setObject, so their number
            // must equal the number of placeholders in the where text.
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryPoint obj = new DeliveryPoint();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer.handle. The finally block closes the
            // result set and statement in every case.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<DeliveryPoint> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria that give no where text, select every row through
        // selectList(""). Otherwise the text is placed after "where" and doBindVariables binds the
        // criteria's own values.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<DeliveryPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select DELIVERYPOINT_ID, ACTIVE, CODE, CUSTOMER_ID, DELIVERYADDRESS_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryPoint obj = new DeliveryPoint();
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
     * A null reference becomes an SQL NULL of type NUMERIC, otherwise the referenced object's ID.
     * readRow's wasNull checks reverse this.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /**
     * Returns null when no row matched. With several rows, only the first in query order is kept.
     */
    private DeliveryPoint first(List<DeliveryPoint> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public List<DeliveryPoint> getActiveDeliveryPointForDepartment(long departmentID) throws ServerArchipelException {
        // Two conditions must hold: at least one active distribution point of the department uses
        // the delivery point, and the delivery point itself is active.
        return selectList("where DELIVERYPOINT_ID in (select DELIVERYPOINT_ID from DISTRIBUTIONPOINT where DEPARTMENT_ID = ? and ACTIVE = 'Y')"
                + " and ACTIVE = 'Y' order by DELIVERYPOINT_ID", departmentID);
    }

    public DeliveryPoint getDeliveryPointForDistribPoint(long distributionPointID) throws ServerArchipelException {
        // An unknown distribution point makes the subquery empty, so no row matches and first
        // returns null.
        return first(selectList("where DELIVERYPOINT_ID = (select DELIVERYPOINT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?)",
                distributionPointID));
    }

    public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        return first(selectList("where DELIVERYPOINT_ID = (select DELIVERYPOINT_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?)",
                wearerEmploymentID));
    }

    /** The delivery point with its delivery address loaded. */
    public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointID) throws ServerArchipelException {
        // readRow left only an Address holding an ID. The Address delegate's loadInfo fills it in
        // place. Without an address the point is returned with no address loaded.
        DeliveryPoint deliveryPoint = first(selectList("where DELIVERYPOINT_ID = ?", deliveryPointID));
        if (deliveryPoint != null && deliveryPoint.getDeliveryAddress() != null) {
            getPersistenceDelegateByPO(obvatia.bl.customer.Address.class).loadInfo(deliveryPoint.getDeliveryAddress());
        }
        return deliveryPoint;
    }

    /** The ids of the customer's delivery points, by code. */
    public List<Long> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException {
        return DbUtils.queryLongs("select DELIVERYPOINT_ID from DELIVERYPOINT where CUSTOMER_ID = ? order by CODE", customerID);
    }

    /** The delivery point of the customer when it has exactly one active delivery point, else null. */
    public DeliveryPoint getOnlyUniqueDeliveryPoint(long customerID) throws ServerArchipelException {
        // Inactive points are ignored. Zero or several active points give null; for example, two
        // active and one inactive gives a list of size 2 and so null.
        List<DeliveryPoint> list = selectList("where CUSTOMER_ID = ? and ACTIVE = 'Y'", customerID);
        return list.size() == 1 ? list.get(0) : null;
    }

    /** The delivery points of the customers related to the customer of the number (1 common customer, 2 debtor, 3 master account). */
    public List<DeliveryPoint> getDeliveryPointOverview(long customerNumber, int custType) throws ServerArchipelException {
        // The fragment from PDDepartment.relatedCustomers is inlined, and customerNumber is the
        // only value bound, so the fragment must hold exactly one placeholder. Each point's
        // customer is then loaded separately, one load per point, even when points share a
        // customer.
        List<DeliveryPoint> list = selectList("where CUSTOMER_ID in (" + PDDepartment.relatedCustomers(custType) + ") order by CUSTOMER_ID, CODE", customerNumber);
        for (DeliveryPoint dp : list) {
            if (dp.getCustomer() != null) {
                getPersistenceDelegateByPO(Customer.class).loadInfo(dp.getCustomer());
            }
        }
        return list;
    }

    public boolean existsDeliveryPointOverview(long customerNumber, int custType) throws ServerArchipelException {
        // Uses the same fragment and binding as getDeliveryPointOverview, but only counts the
        // rows.
        return DbUtils.queryLong(0, "select count(*) from DELIVERYPOINT where CUSTOMER_ID in (" + PDDepartment.relatedCustomers(custType) + ")", customerNumber) > 0;
    }

    /** The delivery points of the customer's locker main customer that the criteria select. */
    public List<DeliveryPoint> getCollectionForMainCustomerDeliveryPoints(long customerID, SelectionCriteria sc) throws ServerArchipelException {
        // The IDs of the locker main customer's points. If the customer has no locker main
        // customer, the subquery yields NULL, nothing matches and the result is empty.
        List<Long> mainPoints = DbUtils.queryLongs("select DELIVERYPOINT_ID from DELIVERYPOINT where CUSTOMER_ID = (select LOCKERMAINCUSTOMER_ID from CUSTOMER"
                + " where CUSTOMER_ID = ?)", customerID);
        List<DeliveryPoint> result = new ArrayList<>();
        // The whole table is selected (by code, or in getCollection's order when criteria are
        // given). Only the main customer's points are kept, filtered in memory in that select's
        // order.
        for (DeliveryPoint dp : sc == null ? selectList("order by CODE") : getCollection(sc)) {
            if (mainPoints.contains(dp.getID())) {
                result.add(dp);
            }
        }
        return result;
    }

    /** The customer's active delivery points of the departments of the web user (all when the web user has none). */
    public List<DeliveryPoint> getDeliveryPointForWebCustomer(long customerID, long webUserID) throws ServerArchipelException {
        // The web user counts as restricted only when they have at least one department under this
        // customer.
        boolean byWebUser = DbUtils.queryLong(0, "select count(*) from WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wuc where wd.WEBUSERCUSTOMER_ID = wuc.WEBUSERCUSTOMER_ID"
                + " and wuc.WEBUSER_ID = ? and wuc.CUSTOMER_ID = ?", webUserID, customerID) > 0;
        // Both branches keep two placeholders. When restricted, the second binds webUserID to the
        // department subquery. Otherwise " and -1 = ?" is bound to -1 and is always true. Example:
        // with no departments the values are (customerID, -1) and every active point of the
        // customer is returned.
        return selectList("where CUSTOMER_ID = ? and ACTIVE = 'Y'" + (byWebUser ? " and DELIVERYPOINT_ID in (select dp.DELIVERYPOINT_ID from DISTRIBUTIONPOINT dp,"
                + " WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wuc where dp.DEPARTMENT_ID = wd.DEPARTMENT_ID and wd.WEBUSERCUSTOMER_ID = wuc.WEBUSERCUSTOMER_ID"
                + " and wuc.WEBUSER_ID = ?)" : " and -1 = ?") + " order by CODE", customerID, byWebUser ? webUserID : -1);
    }

    /**
     * The containers of the stop (of the customer's delivery point, distribution point and department when given) for which a sticker is
     * printed in advance; afterStickerPrint: those already printed.
     */
    public List<ContainersPerStop> getDeliveryPointsForContainerStickerInAdvance(long customerID, long deliveryPointID, long stopID, long distributionPointID,
            long departmentID, boolean afterStickerPrint) throws ServerArchipelException {
        List<ContainersPerStop> result = new ArrayList<>();
        // Each optional filter is "(? <= 0 or column = ?)" with the same ID bound to both
        // placeholders, so 0 or less switches it off. Example: deliveryPointID 0,
        // distributionPointID 12 and departmentID -1 filter only on distribution point 12. The
        // nine values must stay in this order.
        for (long id : DbUtils.queryLongs("select cps.CONTAINERSPERSTOP_ID from CONTAINERSPERSTOP cps, DISTRIBUTIONPOINT dp, DEPARTMENT d where cps.STOP_ID = ?"
                + " and cps.DISTRIBUTIONPOINT_ID = dp.DISTRIBUTIONPOINT_ID and dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = ?"
                + " and (? <= 0 or dp.DELIVERYPOINT_ID = ?) and (? <= 0 or dp.DISTRIBUTIONPOINT_ID = ?) and (? <= 0 or d.DEPARTMENT_ID = ?)"
                + " and cps.STICKERPRINTED = ? order by cps.CONTAINERSPERSTOP_ID", stopID, customerID, deliveryPointID, deliveryPointID, distributionPointID,
                distributionPointID, departmentID, departmentID, afterStickerPrint ? "Y" : "N")) {
            // Only the IDs are set; these ContainersPerStop objects are not loaded.
            result.add(new ContainersPerStop(id));
        }
        return result;
    }

    /** The customer's delivery points ("Y"/"N": only the active/inactive ones; withoutRouteStops: only those with no route stop). */
    public List<DeliveryPoint> getInfoCollection(long customerID, String activeYN, boolean withoutRouteStops) throws ServerArchipelException {
        boolean byActive = "Y".equals(activeYN) || "N".equals(activeYN);
        // Any activeYN other than exactly "Y" or "N" selects both states, lowercase and null
        // included. In that case " and 'X' <> ?" is bound to "-", which is always true and keeps
        // the placeholder count fixed. The route stop subquery refers to the outer row by the
        // table name DELIVERYPOINT.
        return selectList("where CUSTOMER_ID = ?" + (byActive ? " and ACTIVE = ?" : " and 'X' <> ?")
                + (withoutRouteStops ? " and not exists (select 1 from ROUTESTOP rs where rs.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID)" : "")
                + " order by CODE", customerID, byActive ? activeYN : "-");
    }

    /** The delivery points of the locker main customer at the same delivery address as the delivery point. */
    public List<DeliveryPoint> getMainCustDelPointForDelPoint(long deliveryPointID, String activeYN) throws ServerArchipelException {
        boolean byActive = "Y".equals(activeYN) || "N".equals(activeYN);
        // The delivery point ID is bound twice: once to find its customer's locker main customer,
        // once to find its delivery address. If the point has no address, equality with NULL
        // matches nothing and the list is empty. The activeYN filter works as in
        // getInfoCollection.
        return selectList("where CUSTOMER_ID = (select c.LOCKERMAINCUSTOMER_ID from CUSTOMER c, DELIVERYPOINT p where p.CUSTOMER_ID = c.CUSTOMER_ID"
                + " and p.DELIVERYPOINT_ID = ?) and DELIVERYADDRESS_ID = (select DELIVERYADDRESS_ID from DELIVERYPOINT where DELIVERYPOINT_ID = ?)"
                + (byActive ? " and ACTIVE = ?" : " and 'X' <> ?") + " order by CODE", deliveryPointID, deliveryPointID, byActive ? activeYN : "-");
    }

    public boolean hasDeliveryPointsLinkedToCustomerAddres(long customerID, long deliveryAddressID) throws ServerArchipelException {
        // Counts points of any state, active or not.
        return DbUtils.queryLong(0, "select count(*) from DELIVERYPOINT where CUSTOMER_ID = ? and DELIVERYADDRESS_ID = ?", customerID, deliveryAddressID) > 0;
    }

    public List<DeliveryPoint> loadAll(long customerID) throws ServerArchipelException {
        // Inactive points are included.
        return selectList("where CUSTOMER_ID = ? order by CODE", customerID);
    }

    /** Loads the customer of the delivery point (its locker main customer's settings come with it). */
    public void loadMainCustomerInfo(DeliveryPoint deliveryPoint) throws ServerArchipelException {
        // Only the customer object is loaded, in place. Nothing happens when the point has no
        // customer.
        if (deliveryPoint.getCustomer() != null) {
            getPersistenceDelegateByPO(Customer.class).loadInfo(deliveryPoint.getCustomer());
        }
    }

    /** Stores the customer's delivery points: new ones (ID 0 or less) created for the customer, the others updated. */
    public void storeAll(long customerID, List deliveryPoints) throws ServerArchipelException {
        // A null list is treated as empty. Each element is cast to DeliveryPoint, so a foreign
        // element fails at that point, after the earlier elements were already written.
        for (Object o : deliveryPoints == null ? new ArrayList<>() : deliveryPoints) {
            DeliveryPoint dp = (DeliveryPoint) o;
            // The customer is filled in only when missing. A point that names another customer
            // keeps it.
            if (dp.getCustomer() == null) {
                dp.setCustomer(new Customer(customerID));
            }
            // IDs of 0 or less go to the inherited create and positive IDs to the inherited store.
            if (dp.getID() <= 0) {
                create(dp);
            } else {
                store(dp);
            }
        }
    }

    /** Sets whether the lockers of the customer's delivery points are fed by scanning. */
    public void updateLockerFeedScanDeliveryPoint(long customerID, boolean lockerFeedScanning) throws ServerArchipelException {
        // This bulk update bypasses STORE, so SYSTEMUSER_ID and TIMESTAMP are not changed;
        // inactive points are updated too. LOCKERFEEDSCANNING is not in LOAD, so readRow never
        // reads it back.
        DbUtils.update("update DELIVERYPOINT set LOCKERFEEDSCANNING = ? where CUSTOMER_ID = ?", lockerFeedScanning ? "Y" : "N", customerID);
    }
}
