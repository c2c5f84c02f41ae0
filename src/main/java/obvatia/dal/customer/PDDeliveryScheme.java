/*
 * Maps delivery schemes (a code and a frequency) to and from the DELIVERYSCHEME table. The
 * constructor sets the SQL that create, store and loadInfo bind in column order, and selectList
 * and getCollection read rows with readRow. The finder methods first query scheme IDs through
 * DbUtils, often from the shared PLPDP_SCHEMES select, then load each ID one at a time with byIDs.
 * Routes for the customer screen are loaded the same way through the Route delegate.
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
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of DeliveryScheme (table DELIVERYSCHEME). */
@Repository
public class PDDeliveryScheme extends PersistenceDelegate<DeliveryScheme> {

    /**
     * The column order of CREATE, LOAD and STORE is the order in which create, store and readRow
     * bind or read values.
     */
    public PDDeliveryScheme() {
        this.TABLENAME = "DELIVERYSCHEME";
        this.CREATE = "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select DELIVERYSCHEME_ID, CODE, FREQUENCY, SYSTEMUSER_ID, TIMESTAMP from DELIVERYSCHEME where DELIVERYSCHEME_ID = ?";
        this.STORE = "update DELIVERYSCHEME set CODE = ?, FREQUENCY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYSCHEME_ID = ?";
        this.REMOVE = "delete from DELIVERYSCHEME where DELIVERYSCHEME_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception {
        // The new ID comes from getTableNextID and is bound first, since DELIVERYSCHEME_ID leads
        // the CREATE column list.
        long id = getTableNextID(Transaction.getConnection(), "DELIVERYSCHEME");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        stmt.setInt(index++, obj.getFrequency());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        stmt.setInt(index++, obj.getFrequency());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // A missing row raises an SQLException instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DeliveryScheme obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The caller's statement from LOAD takes the ID. Only the result set is closed here.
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
    protected void readRow(ResultSet rs, DeliveryScheme obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            // getInt gives 0 for an SQL NULL frequency.
            obj.setFrequency(rs.getInt(3));
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<DeliveryScheme> selectList(String where, Object... values) throws ServerArchipelException {
        List<DeliveryScheme> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after the table name with its keywords, and the values
            // bind to placeholders 1 to n. Failures go to ExceptionHandlerServer.handle.
            stmt = Transaction.getConnection().prepareStatement("select DELIVERYSCHEME_ID, CODE, FREQUENCY, SYSTEMUSER_ID, TIMESTAMP from DELIVERYSCHEME " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryScheme obj = new DeliveryScheme();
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

    public List<DeliveryScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria that give no where text, return every scheme. Otherwise the
        // criteria text and its bound values are used.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<DeliveryScheme> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select DELIVERYSCHEME_ID, CODE, FREQUENCY, SYSTEMUSER_ID, TIMESTAMP from DELIVERYSCHEME where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryScheme obj = new DeliveryScheme();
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
     * This select joins standard delivery lines to their product list per distribution point and
     * to the customer delivery scheme with the same scheme. distinct lists each scheme once. It
     * already has a where clause, so callers append conditions starting with " and".
     */
    private static final String PLPDP_SCHEMES = "select distinct sd.DELIVERYSCHEME_ID from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT pd,"
            + " CUSTOMERDELIVERYSCHEME sd where sdl.PRODUCTLISTPERDISTRIBPOINT_ID = pd.PRODUCTLISTPERDISTRIBPOINT_ID and sd.DELIVERYSCHEME_ID = sdl.DELIVERYSCHEME_ID";

    /**
     * Runs one loadInfo per ID, so n IDs cost n queries. The result keeps the order of the IDs
     * given.
     */
    private List<DeliveryScheme> byIDs(List<Long> ids) throws ServerArchipelException {
        List<DeliveryScheme> result = new ArrayList<>();
        for (long id : ids) {
            DeliveryScheme scheme = new DeliveryScheme(id);
            loadInfo(scheme);
            result.add(scheme);
        }
        return result;
    }

    /** The delivery schemes of the route stop that are still in use (an active customer delivery scheme of its customer). */
    public List<DeliveryScheme> getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
        // A scheme counts only if its customer has an active CUSTOMERDELIVERYSCHEME row for the
        // stop's customer with the same scheme and day as the per-stop row.
        return byIDs(DbUtils.queryLongs("select distinct dsps.DELIVERYSCHEME_ID from DELIVERYSCHEMESPERSTOP dsps, ROUTESTOP rs, CUSTOMERDELIVERYSCHEME cds"
                + " where dsps.ROUTESTOP_ID = rs.ROUTESTOP_ID and cds.CUSTOMER_ID = rs.CUSTOMER_ID and cds.DELIVERYSCHEME_ID = dsps.DELIVERYSCHEME_ID"
                + " and cds.DAY_ID = dsps.DAY_ID and cds.ACTIVE = 'Y' and rs.ROUTESTOP_ID = ? order by dsps.DELIVERYSCHEME_ID", routeStopID));
    }

    public List getDeliverySchemesPerRouteStop(long routeStopID) throws ServerArchipelException {
        // Returns every scheme of the stop, active or not, loaded and ordered by ID.
        return byIDs(DbUtils.queryLongs("select distinct DELIVERYSCHEME_ID from DELIVERYSCHEMESPERSTOP where ROUTESTOP_ID = ? order by DELIVERYSCHEME_ID", routeStopID));
    }

    /** The routes driven on the day that stop at the customer (customerID > 0) for the scheme (when given), of the invoicing business unit's plant. */
    public List<Route> getDeliverySchemesAndRoutesForCustomerScreen(long dayID, DeliveryScheme scheme, boolean isCallFromDashBoard, long customerID,
            long invoicingBuID) throws ServerArchipelException {
        List<Route> routes = new ArrayList<>();
        // A null scheme becomes -1, which switches off the scheme filter below.
        long schemeID = scheme == null ? -1 : scheme.getID();
        // Each "(? <= 0 or ...)" filter is off for 0 or less, with each ID bound to both its
        // placeholders. The scheme test is nested inside the customer test, so customerID 0 with
        // scheme 7 returns every route of the day in the plant. Only the driving day always
        // applies, and only row[0] is used.
        for (Object[] row : DbUtils.queryRows("select distinct r.ROUTE_ID, r.CODE, r.ROUTENUMBER from ROUTE r where r.DRIVINGDAY_ID = ?"
                + " and (? <= 0 or r.PLANT_ID = (select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?))"
                + " and (? <= 0 or exists (select 1 from ROUTESTOP rs where rs.ROUTE_ID = r.ROUTE_ID and rs.CUSTOMER_ID = ?"
                + " and (? <= 0 or exists (select 1 from DELIVERYSCHEMESPERSTOP d where d.ROUTESTOP_ID = rs.ROUTESTOP_ID and d.DELIVERYSCHEME_ID = ?))))"
                + " order by r.ROUTENUMBER", dayID, invoicingBuID, invoicingBuID, customerID, customerID, schemeID, schemeID)) {
            Route route = new Route(DbUtils.asLong(row[0]));
            // Each route is loaded in place by the Route delegate, one query per route.
            getPersistenceDelegateByPO(Route.class).loadInfo(route);
            routes.add(route);
        }
        return routes;
    }

    /** The delivery schemes of the standard delivery lines of the product at the distribution point. */
    public List<DeliveryScheme> getDeliverySchemesThroughPLPDP(long distributionPointID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // All four IDs filter; none of them is optional here.
        return byIDs(DbUtils.queryLongs(PLPDP_SCHEMES + " and pd.DISTRIBUTIONPOINT_ID = ? and pd.PRODUCT_ID = ? and pd.SIZEDEFINITION_ID = ?"
                + " and pd.FINISHINGMETHOD_ID = ?", distributionPointID, productID, sizeID, finishingMethodID));
    }

    /** The customer's scheme of the product's standard delivery lines that delivers most often (lowest frequency in weeks). */
    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // Filters on the customer of the customer delivery scheme instead of on the distribution
        // point.
        List<DeliveryScheme> schemes = byIDs(DbUtils.queryLongs(PLPDP_SCHEMES + " and sd.CUSTOMER_ID = ? and pd.PRODUCT_ID = ? and pd.SIZEDEFINITION_ID = ?"
                + " and pd.FINISHINGMETHOD_ID = ?", customerID, productID, sizeID, finishingMethodID));
        // List.sort is stable and ascending. For frequencies 4, 1 and 2 the scheme with 1 comes
        // first, and equal frequencies keep the query's order.
        schemes.sort(java.util.Comparator.comparingInt(DeliveryScheme::getFrequency));
        // Returns null when the customer has no matching scheme.
        return schemes.isEmpty() ? null : schemes.get(0);
    }

    /** True when the two schemes deliver alike: the same frequency and offset week. */
    public boolean matchDeliveryScheme(DeliveryScheme scheme1, DeliveryScheme scheme2) throws ServerArchipelException {
        if (scheme1 == null || scheme2 == null) {
            // Two nulls match; one null does not.
            return scheme1 == scheme2;
        }
        // Code and ID are not compared, so different schemes with the same frequency and offset
        // week match.
        return scheme1.getFrequency() == scheme2.getFrequency() && scheme1.getOffsetWeek() == scheme2.getOffsetWeek();
    }
}
