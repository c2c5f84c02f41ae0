/*
 * Builds parameterised SQL for read-only reports on unique items and scans, and returns rows or
 * DTOs. Each query method grows a SQL string alongside a values list, adding each "?" and its
 * value in the same step so that placeholder order stays aligned. The scan reports share
 * scanConditions for their where clause. The route-date reports share the ROUTE_SCANS join and map
 * rows through routeDate, while the route, customer and distribution point reports differ only in
 * the id column, code column and join they hand to scansAndCounts.
 */
package obvatia.dal.scan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import obvatia.bl.scan.ScanAndCount;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * The queries of the unique item scan-and-count views. The SelectionCriteria of the scan-and-count
 * queries may hold the conditions routeID, customerID, distributionPointID (numbers) and dateFrom,
 * dateTo (dates, both inclusive) on the scans (SCAN rows).
 */
@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {

    /**
     * The unique items expected for the delivery on the date (planned delivery date on it, or on
     * or before it with showAllInOutscanSort) that are in the plant (inscanned after their last
     * outscan), of the customer, department and route (each when > 0), the batch number (when
     * given, for a garment batch sort) and the processing or internal business unit (when > 0).
     * Each element is an Object[] {UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID,
     * CUSTOMER_ID, DEPARTMENT_ID, PLANNEDDELIVERYDATE}.
     */
    public List<Object> getExpectedUniqueItems(Date dateOfNextDelivery, long customerID, long departmentID, long routeID,
            boolean showAllInOutscanSort, String batchNumber, long processingBusinessUnitID, long processingPlantDepartmentID,
            long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, boolean isGarmentBatchSort)
            throws ServerArchipelException {
        // The base condition keeps items whose last inscan is later than their last outscan, or
        // that were inscanned and never outscanned; an item with no inscan is always excluded.
        StringBuilder sql = new StringBuilder("select UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.CUSTOMER_ID, "
                + "UI.DEPARTMENT_ID, UI.PLANNEDDELIVERYDATE from UNIQUEITEM UI "
                + "where UI.LASTINSCANDATE is not null and (UI.LASTOUTSCANDATE is null or UI.LASTOUTSCANDATE < UI.LASTINSCANDATE) ");
        List<Object> values = new ArrayList<>();
        if (dateOfNextDelivery != null) {
            // With showAllInOutscanSort, items planned for earlier dates that are still in the
            // plant are included too, so overdue items appear alongside those due on the date.
            sql.append(showAllInOutscanSort ? "and UI.PLANNEDDELIVERYDATE <= ? " : "and UI.PLANNEDDELIVERYDATE = ? ");
            // The java.util.Date is wrapped as java.sql.Date so the driver binds it as a date for
            // comparison with PLANNEDDELIVERYDATE.
            values.add(new java.sql.Date(dateOfNextDelivery.getTime()));
        }
        if (customerID > 0) {
            sql.append("and UI.CUSTOMER_ID = ? ");
            values.add(customerID);
        }
        if (departmentID > 0) {
            sql.append("and UI.DEPARTMENT_ID = ? ");
            values.add(departmentID);
        }
        if (routeID > 0) {
            // The route filter matches by customer: an item qualifies when its customer has a stop
            // on the route whose ACTIVE flag is null or 'Y'.
            sql.append("and exists (select 1 from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.CUSTOMER_ID = UI.CUSTOMER_ID "
                    + "and (RS.ACTIVE is null or RS.ACTIVE = 'Y')) ");
            values.add(routeID);
        }
        // The batch number narrows only a garment batch sort; for other sorts, or for a null or
        // empty number, it is ignored.
        if (isGarmentBatchSort && batchNumber != null && !batchNumber.isEmpty()) {
            sql.append("and UI.BATCHNUMBER = ? ");
            values.add(batchNumber);
        }
        // The processing business unit takes precedence over the internal one: processing 0 and
        // internal 7 filter on 7, while processing 5 filters on 5 whatever the internal value.
        long businessUnitID = processingBusinessUnitID > 0 ? processingBusinessUnitID : internalBusinessUnitID;
        if (businessUnitID > 0) {
            sql.append("and UI.BUSINESSUNIT_ID = ? ");
            values.add(businessUnitID);
        }
        sql.append("order by UI.PRIMARYID");
        // Rows come back ordered by PRIMARYID, each an Object[] in the selected column order.
        return new ArrayList<Object>(DbUtils.queryRows(sql.toString(), values.toArray()));
    }

    /** The scans of the route's items per route control (route and driving date): scans and distinct items. */
    public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDate(SelectionCriteria conditions) throws ServerArchipelException {
        List<Object> values = new ArrayList<>();
        // scanConditions both returns the where clause and fills values, so it must run before any
        // other placeholder of the query is added.
        String where = scanConditions(conditions, values);
        List<DTOScansAndCountsPerRouteDate> l = new ArrayList<>();
        // Rows group per route control. count(distinct S.UNIQUEITEM_LINK_ID) counts each item once
        // however often it was scanned, so ten scans of four items give a scan count of 10 and an
        // item count of 4.
        for (Object[] row : DbUtils.queryRows("select RC.ROUTECONTROL_ID, R.ROUTE_ID, R.CODE, RC.DRIVINGDATE, count(S.SCAN_ID), "
                + "count(distinct S.UNIQUEITEM_LINK_ID) " + ROUTE_SCANS + where
                + "group by RC.ROUTECONTROL_ID, R.ROUTE_ID, R.CODE, RC.DRIVINGDATE order by RC.DRIVINGDATE, R.CODE", values.toArray())) {
            l.add(routeDate(row));
        }
        return l;
    }

    /** The scans of the route controls' items per item: scans and last scan time. */
    public List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDateDetails(long[] routeControlIDs, SelectionCriteria conditions)
            throws ServerArchipelException {
        List<DTOScansAndCountsPerRouteDate> l = new ArrayList<>();
        // A null or empty selection returns an empty list without querying, which also avoids
        // building an empty "in ()" list.
        if (routeControlIDs == null || routeControlIDs.length == 0)
            return l;
        List<Object> values = new ArrayList<>();
        // The route control list is appended after the scan conditions, so its values follow
        // theirs in the list.
        StringBuilder where = new StringBuilder(scanConditions(conditions, values)).append("and RC.ROUTECONTROL_ID in (");
        // Three IDs, for example, give "in (?, ?, ?)", with the IDs added in array order.
        for (int i = 0; i < routeControlIDs.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            values.add(routeControlIDs[i]);
        }
        where.append(") ");
        // Grouping per item makes each row one item, so the constant 1 sits in column 5 as the
        // item count that routeDate reads. The left join keeps scans whose UNIQUEITEM row no
        // longer exists, with a null PRIMARYID.
        for (Object[] row : DbUtils.queryRows("select RC.ROUTECONTROL_ID, R.ROUTE_ID, R.CODE, RC.DRIVINGDATE, count(S.SCAN_ID), 1, "
                + "S.UNIQUEITEM_LINK_ID, UI.PRIMARYID, max(S.SCANTIMESTAMP) " + ROUTE_SCANS
                + "left join UNIQUEITEM UI on UI.UNIQUEITEM_ID = S.UNIQUEITEM_LINK_ID " + where
                + "group by RC.ROUTECONTROL_ID, R.ROUTE_ID, R.CODE, RC.DRIVINGDATE, S.UNIQUEITEM_LINK_ID, UI.PRIMARYID "
                + "order by RC.DRIVINGDATE, R.CODE, UI.PRIMARYID", values.toArray())) {
            // routeDate fills the first six columns; the item columns 6 to 8 are set here.
            DTOScansAndCountsPerRouteDate dto = routeDate(row);
            dto.setUniqueItemID(DbUtils.asLong(row[6]));
            dto.setPrimaryID((String) row[7]);
            dto.setLastScanTimestamp((Date) row[8]);
            l.add(dto);
        }
        return l;
    }

    /** The scans per route and scan date: scans and distinct items (the ScanAndCount's ID is the route's). */
    public List<ScanAndCount> getScansAndCountsPerRoute(SelectionCriteria conditions) throws ServerArchipelException {
        return scansAndCounts("R.ROUTE_ID", "R.CODE", "join ROUTE R on R.ROUTE_ID = S.ROUTE_ID ", conditions);
    }

    /** The scans per customer and scan date: scans and distinct items (the ScanAndCount's ID is the customer's). */
    public List<ScanAndCount> getScansAndCountsPerCustomer(SelectionCriteria conditions) throws ServerArchipelException {
        return scansAndCounts("C.CUSTOMER_ID", "C.CUSTOMERNUMBER", "join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID ", conditions);
    }

    /** The scans per distribution point and scan date: scans and distinct items (the ScanAndCount's ID is the distribution point's). */
    public List<ScanAndCount> getScansAndCountsPerDistributionPoint(SelectionCriteria conditions) throws ServerArchipelException {
        return scansAndCounts("DP.DISTRIBUTIONPOINT_ID", "DP.CODE",
                "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = S.DISTRIBUTIONPOINT_LINK_ID ", conditions);
    }

    /** The scans of a route on the driving dates of its route controls. */
    private static final String ROUTE_SCANS = "from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID "
            + "join SCAN S on S.ROUTE_ID = RC.ROUTE_ID and TRUNC(S.SCANTIMESTAMP) = RC.DRIVINGDATE ";

    /**
     * Maps the six leading columns shared by both route-date queries, in their select order;
     * asLong converts the numeric columns.
     */
    private DTOScansAndCountsPerRouteDate routeDate(Object[] row) {
        DTOScansAndCountsPerRouteDate dto = new DTOScansAndCountsPerRouteDate();
        dto.setRouteControlID(DbUtils.asLong(row[0]));
        dto.setRouteID(DbUtils.asLong(row[1]));
        dto.setRouteCode((String) row[2]);
        dto.setDrivingDate((Date) row[3]);
        dto.setScanCount(DbUtils.asLong(row[4]));
        dto.setItemCount(DbUtils.asLong(row[5]));
        return dto;
    }

    /**
     * The id column, code column and join are concatenated into the statement unbound, and the
     * three callers pass fixed fragments. Rows group per entity and per calendar day of the scan,
     * ordered by day and then by code.
     */
    private List<ScanAndCount> scansAndCounts(String idColumn, String codeColumn, String join, SelectionCriteria conditions)
            throws ServerArchipelException {
        List<Object> values = new ArrayList<>();
        String where = scanConditions(conditions, values);
        List<ScanAndCount> l = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select " + idColumn + ", " + codeColumn + ", TRUNC(S.SCANTIMESTAMP), count(S.SCAN_ID), "
                + "count(distinct S.UNIQUEITEM_LINK_ID) from SCAN S " + join + where + "group by " + idColumn + ", " + codeColumn
                + ", TRUNC(S.SCANTIMESTAMP) order by TRUNC(S.SCANTIMESTAMP), " + codeColumn, values.toArray())) {
            ScanAndCount sac = new ScanAndCount(DbUtils.asLong(row[0]));
            // The code is turned into a String with toString, so a code column of another type
            // also fits; a null stays null.
            sac.setCode(row[1] == null ? null : row[1].toString());
            sac.setScanDate((Date) row[2]);
            sac.setScanCount(DbUtils.asLong(row[3]));
            sac.setItemCount(DbUtils.asLong(row[4]));
            l.add(sac);
        }
        return l;
    }

    /** "where ..." of the criteria's conditions on the scans (alias S), adding their values. */
    private static String scanConditions(SelectionCriteria conditions, List<Object> values) {
        // "where 1 = 1 " lets every condition start with "and", whether or not a condition was
        // added before it.
        StringBuilder where = new StringBuilder("where 1 = 1 ");
        long routeID = DbUtils.conditionLong(conditions, "routeID", 0);
        // An ID of 0 or less adds no filter, which leaves that dimension open.
        if (routeID > 0) {
            where.append("and S.ROUTE_ID = ? ");
            values.add(routeID);
        }
        long customerID = DbUtils.conditionLong(conditions, "customerID", 0);
        if (customerID > 0) {
            where.append("and S.CUSTOMER_LINK_ID = ? ");
            values.add(customerID);
        }
        long distributionPointID = DbUtils.conditionLong(conditions, "distributionPointID", 0);
        if (distributionPointID > 0) {
            where.append("and S.DISTRIBUTIONPOINT_LINK_ID = ? ");
            values.add(distributionPointID);
        }
        // Both dates are compared with the scan's day through TRUNC, which makes them inclusive: a
        // scan at 14:30 on the dateTo day still passes "<= dateTo" once truncated.
        Date from = conditionDate(conditions, "dateFrom");
        if (from != null) {
            where.append("and TRUNC(S.SCANTIMESTAMP) >= ? ");
            values.add(new java.sql.Date(from.getTime()));
        }
        Date to = conditionDate(conditions, "dateTo");
        if (to != null) {
            where.append("and TRUNC(S.SCANTIMESTAMP) <= ? ");
            values.add(new java.sql.Date(to.getTime()));
        }
        return where.toString();
    }

    private static Date conditionDate(SelectionCriteria conditions, String field) {
        SelectionCriteria.ConditionObject co = conditions == null ? null : conditions.getConditionForField(field);
        // Missing criteria, a missing condition or a value that is not a Date all yield null, so
        // that bound is not applied.
        return co == null || !(co.getValue() instanceof Date) ? null : (Date) co.getValue();
    }
}
