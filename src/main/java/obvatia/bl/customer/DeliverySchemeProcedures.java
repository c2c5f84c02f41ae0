/*
 * Answers delivery questions for a customer: the next delivery date, the route stop on that date,
 * the first visit, whether a given date is a visit, and which weeks and weekdays a delivery scheme
 * covers. Each search walks day by day over SEARCH_DAYS days from a start date. A day qualifies
 * only when the customer's delivery days (or a scheme's active weekdays), the department's days
 * and, when asked, the closed days from PDNonBusinessDay all allow it. Route stops are then looked
 * up by a query on the weekday of the chosen date.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import obvatia.bl.AmountPerDay;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.DTORouteVisitDate;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import org.springframework.stereotype.Service;

/**
 * Works out delivery dates from the customers' delivery days (per type of merchandise), the departments' delivery days and
 * the days on which the customer is closed.
 */
@Service
public class DeliverySchemeProcedures implements MethodObject {

    /** How many days ahead a next delivery date is looked for. */
    private static final int SEARCH_DAYS = 28;

    /**
     * Shared by all methods. The class keeps no other state, so results depend only on the
     * arguments, these objects and the database.
     */
    private PDCustomer pdCustomer;
    private PDDepartment pdDepartment;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDRouteStop pdRouteStop;
    private PDDeliveryScheme pdDeliveryScheme;

    /**
     * The first date from the given one on which the customer (and the department, when given) is delivered with the type of
     * merchandise (any type when 0 or less), skipping the days the customer is closed when asked; null when none is found
     * within four weeks.
     */
    public Date getNextDeliveryDate(Date fromDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            boolean onlyBillingDays) throws ServerArchipelException {
        // With no type given, the days of types 1 and 2 are merged, so a weekday listed for either
        // type counts.
        List<DeliveryDay> customerDays = typeOfMerchandise > 0 ? pdCustomer.loadDeliveryDays(customerID, typeOfMerchandise)
                : pdCustomer.loadDeliveryDays(customerID, 1);
        // addAll extends the list from loadDeliveryDays in place, so that list must be mutable.
        if (typeOfMerchandise <= 0) {
            customerDays.addAll(pdCustomer.loadDeliveryDays(customerID, 2));
        }
        // A department id of 0 or less gives an empty list, which the test below treats as every
        // weekday passing.
        List<Day> departmentDays = departmentID > 0 ? pdDepartment.loadDeliveryDays(departmentID) : List.of();
        Date lastDate = ABSDateUtils.getDatePlusDays(fromDate, SEARCH_DAYS);
        // Closed days are fetched once for the whole window; when they are not checked, the empty
        // list makes every day open.
        List<java.util.Date> closed = checkNonBusinessDays ? pdNonBusinessDay.getClosedDaysForCustomer(customerID, fromDate, lastDate) : List.of();
        // Offset 0 is fromDate itself, so a delivery on the start date is returned, and the last
        // day tried is fromDate + 27. For example, if the customer is delivered only on the
        // weekday of fromDate + 3 and that date is closed, the result is fromDate + 10.
        for (int i = 0; i < SEARCH_DAYS; i++) {
            Date date = ABSDateUtils.getDatePlusDays(fromDate, i);
            int dayNo = ABSDateUtils.getABSDayOfWeek(date);
            // With onlyBillingDays, a customer day counts only when its delivery type is 'B'.
            boolean customerDay = customerDays.stream().anyMatch(d -> d.getDayNumber() == dayNo && (!onlyBillingDays || d.getDeliveryType() == 'B'));
            boolean departmentDay = departmentDays.isEmpty() || departmentDays.stream().anyMatch(d -> d.getDayNumber() == dayNo);
            // Each closed java.util.Date is wrapped as java.sql.Date for compareSQLDates, and the
            // day counts as closed when any comparison gives 0.
            boolean open = closed.stream().noneMatch(c -> ABSDateUtils.compareSQLDates(new Date(c.getTime()), date) == 0);
            if (customerDay && departmentDay && open) {
                return date;
            }
        }
        // Null means no date was found within SEARCH_DAYS days, not that the customer is never
        // delivered.
        return null;
    }

    /** As above, with the department given as an int. */
    public Date getNextDeliveryDate(Date fromDate, long customerID, int departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            boolean onlyBillingDays) throws ServerArchipelException {
        // The cast is needed: with an int argument the call would resolve to this same overload
        // again and recurse without end.
        return getNextDeliveryDate(fromDate, customerID, (long) departmentID, typeOfMerchandise, checkNonBusinessDays, onlyBillingDays);
    }

    /**
     * The first date from the given one on which the customer's delivery scheme delivers: a day of the scheme for the customer, in a
     * week the scheme delivers, open when asked; null when none is found within four weeks.
     */
    public Date getNextDeliveryDate(java.util.Date fromDate, DeliveryScheme scheme, StandardDeliveryLine line, boolean checkNonBusinessDays, long customerID,
            boolean onlyBillingDays) throws ServerArchipelException {
        // Without a scheme, this falls back to the customer's own delivery days of any type, with
        // no department filter.
        if (scheme == null) {
            return getNextDeliveryDate(new Date(fromDate.getTime()), customerID, -1L, 0, checkNonBusinessDays, onlyBillingDays);
        }
        // Loads the scheme before its frequency and offset week are read below. On a scheme built
        // from an id alone, both would still be 0 and every week would pass.
        pdDeliveryScheme.loadInfo(scheme);
        // The scheme's weekdays for this customer come from its active CUSTOMERDELIVERYSCHEME
        // rows; this path applies no department days.
        List<Long> dayNumbers = DbUtils.queryLongs("select d.DAYNUMBER from CUSTOMERDELIVERYSCHEME cds, DAY d where cds.DAY_ID = d.DAY_ID and cds.CUSTOMER_ID = ?"
                + " and cds.DELIVERYSCHEME_ID = ? and cds.ACTIVE = 'Y'", customerID, scheme.getID());
        // The conversion keeps the milliseconds, so the time of day of fromDate is carried into
        // every date tried below.
        Date from = new Date(fromDate.getTime());
        List<java.util.Date> closed = checkNonBusinessDays
                ? pdNonBusinessDay.getClosedDaysForCustomer(customerID, from, ABSDateUtils.getDatePlusDays(from, SEARCH_DAYS)) : List.of();
        for (int i = 0; i < SEARCH_DAYS; i++) {
            Date date = ABSDateUtils.getDatePlusDays(from, i);
            boolean open = closed.stream().noneMatch(c -> ABSDateUtils.compareSQLDates(new Date(c.getTime()), date) == 0);
            // A date needs all three: a weekday of the scheme, a delivery week of the scheme, and
            // not closed. For example, with frequency 2 and offset week 1, a matching weekday in
            // week 4 is skipped because floorMod(3, 2) = 1, and the same weekday in week 5 is
            // returned.
            if (dayNumbers.contains((long) ABSDateUtils.getABSDayOfWeek(date)) && isDeliverySchemeActive(scheme, date) && open) {
                return date;
            }
        }
        return null;
    }

    /**
     * The next delivery date of the customer (department, type of merchandise); per product list line (perPLPC) the next date of the
     * delivery scheme of the product's standard delivery line when it has one.
     */
    public Date getNextDeliveryDate(Date fromDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, int deliveryPointID,
            boolean perPLPC, long productID, long sizeDefinitionID, long finishingMethodID, boolean isOutscanBulk) throws ServerArchipelException {
        // With perPLPC, the scheme of the product list line is tried first. Otherwise, or when no
        // scheme is found, the customer's delivery days decide.
        if (perPLPC) {
            // When several standard delivery lines match, min picks the lowest scheme id. Lines
            // whose DATEINACTIVE lies before fromDate are left out, and -1, the default passed
            // first, is read below as no scheme.
            long schemeID = DbUtils.queryLong(-1, "select min(sdl.DELIVERYSCHEME_ID) from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT dp,"
                    + " DEPARTMENT d where sdl.PRODUCTLISTPERDISTRIBPOINT_ID = pd.PRODUCTLISTPERDISTRIBPOINT_ID and pd.DISTRIBUTIONPOINT_ID = dp.DISTRIBUTIONPOINT_ID"
                    + " and dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = ? and pd.PRODUCT_ID = ? and pd.SIZEDEFINITION_ID = ? and pd.FINISHINGMETHOD_ID = ?"
                    + " and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE >= ?)", customerID, productID, sizeDefinitionID, finishingMethodID, fromDate);
            if (schemeID > 0) {
                // The scheme carries only its id, and the called overload loads the rest.
                // Billing-only days are not applied on either path here.
                return getNextDeliveryDate(fromDate, new DeliveryScheme(schemeID), null, checkNonBusinessDays, customerID, false);
            }
        }
        // departmentID and typeOfMerchandise matter only in this fallback.
        return getNextDeliveryDate(fromDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
    }

    /** The route stop of the customer (at the delivery point when > 0; on the route when > 0) active on the date on a route driven that weekday. */
    private RouteStop routeStopOn(java.util.Date date, long customerID, long deliveryPointID, long routeID, long plantID) throws ServerArchipelException {
        // Returns null for a null date before any query runs.
        if (date == null) {
            return null;
        }
        // Each optional filter is passed twice, so that (? <= 0 or column = ?) lets a value of 0
        // or less match any delivery point, route or plant. A stop must be active on the date,
        // where a null DATEACTIVE or DATEINACTIVE is open-ended, and must lie on a route whose
        // driving day has the date's weekday.
        List<Long> ids = DbUtils.queryLongs("select rs.ROUTESTOP_ID from ROUTESTOP rs, ROUTE r, DAY d where rs.ROUTE_ID = r.ROUTE_ID"
                + " and r.DRIVINGDAY_ID = d.DAY_ID and d.DAYNUMBER = ? and rs.CUSTOMER_ID = ? and (? <= 0 or rs.DELIVERYPOINT_ID = ?)"
                + " and (? <= 0 or r.ROUTE_ID = ?) and (? <= 0 or r.PLANT_ID = ?) and (rs.DATEACTIVE is null or rs.DATEACTIVE <= ?)"
                + " and (rs.DATEINACTIVE is null or rs.DATEINACTIVE >= ?) order by r.ROUTENUMBER, rs.STOPNUMBER", ABSDateUtils.getABSDayOfWeek(date),
                customerID, deliveryPointID, deliveryPointID, routeID, routeID, plantID, plantID, date, date);
        if (ids.isEmpty()) {
            return null;
        }
        // When several stops match, the lowest route number wins, then the lowest stop number.
        RouteStop routeStop = new RouteStop(ids.get(0));
        // The query returns only the id; loadInfo is needed before callers read the stop's other
        // fields, such as its route.
        pdRouteStop.loadInfo(routeStop);
        return routeStop;
    }

    /**
     * Passing -1 for route and plant turns those filters off.
     */
    public RouteStop getRouteStopForCustomer(java.util.Date deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        return routeStopOn(deliveryDate, customerID, deliveryPointID, -1, -1);
    }

    /**
     * Limits the lookup to one route when routeID > 0; the plant is not filtered.
     */
    public RouteStop getRouteStopForCustomer(java.util.Date deliveryDate, long customerID, long deliveryPointID, long routeID) throws ServerArchipelException {
        return routeStopOn(deliveryDate, customerID, deliveryPointID, routeID, -1);
    }

    /**
     * The route stop of the customer (at the delivery point when > 0) on the first date from the given one on which it is delivered
     * the type of merchandise (of the plant's routes when plantID > 0); null when there is none.
     */
    public RouteStop getNextRouteStopForCustomer(java.util.Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            long deliveryPointID, long plantID) throws ServerArchipelException {
        // A null date starts the search today.
        Date from = date == null ? new Date(System.currentTimeMillis()) : new Date(date.getTime());
        for (int i = 0; i < SEARCH_DAYS; i++) {
            // Each pass looks for the next delivery date from day i and then checks whether a
            // route stop exists on that date.
            Date next = getNextDeliveryDate(ABSDateUtils.getDatePlusDays(from, i), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
            // If there is no delivery date within SEARCH_DAYS days of this start, no later start
            // can find one, so the search ends.
            if (next == null) {
                return null;
            }
            // The stop must lie on the plant's routes when plantID > 0; passing -1 leaves the
            // route free.
            RouteStop routeStop = routeStopOn(next, customerID, deliveryPointID, -1, plantID);
            if (routeStop != null) {
                return routeStop;
            }
            // Moves i to the found date's offset from the start, and the loop's i++ then resumes
            // at the day after it. For example, starting on a Monday with a Thursday delivery and
            // no stop, i becomes 3 and the next pass searches from Friday. Whole days come from
            // integer division of milliseconds, and since each pass can look 27 days past its
            // start, stops up to 54 days ahead can be found.
            i = (int) ((next.getTime() - from.getTime()) / 86_400_000L);
        }
        return null;
    }

    public RouteStop getNextRouteStopForCustomer(java.util.Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            long deliveryPointID) throws ServerArchipelException {
        // Passes -1 as the plant, so routes of every plant qualify.
        return getNextRouteStopForCustomer(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, -1);
    }

    public RouteStop getNextRouteStopForCustomer(java.util.Date date, long customerID, int departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            long deliveryPointID) throws ServerArchipelException {
        // The cast to long routes the call to the main overload rather than back to an int one.
        return getNextRouteStopForCustomer(date, customerID, (long) departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, -1);
    }

    public RouteStop getNextRouteStopForCustomer(java.util.Date date, long customerID, int departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            long deliveryPointID, long plantID) throws ServerArchipelException {
        // The cast to long routes the call to the main overload rather than back to this one.
        return getNextRouteStopForCustomer(date, customerID, (long) departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, plantID);
    }

    public RouteStop getNextRouteStopForCustomer(java.util.Date date, long customerID, int departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            int deliveryPointID) throws ServerArchipelException {
        // The delivery point widens to long and the plant is -1, so routes of every plant qualify.
        return getNextRouteStopForCustomer(date, customerID, (long) departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, -1);
    }

    public RouteStop getNextRouteStopForCustomer(java.util.Date date, long customerID, int departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            int deliveryPointID, long plantID) throws ServerArchipelException {
        // The cast to long routes the call to the main overload rather than back to this one.
        return getNextRouteStopForCustomer(date, customerID, (long) departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, plantID);
    }

    /** The route and date of the customer's first visit from today on (at the delivery point, on the plant's routes); null when there is none. */
    public DTORouteVisitDate getFirstVisitDateForCustomer(long customerID, long plantID, long deliveryPointID, int departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays) throws ServerArchipelException {
        // First finds the route stop the customer has next; the loop below then looks again, day
        // by day, for the first date on which that same stop is chosen.
        RouteStop routeStop = getNextRouteStopForCustomer(new Date(System.currentTimeMillis()), customerID, (long) departmentID, typeOfMerchandise,
                checkNonBusinessDays, deliveryPointID, plantID);
        // No stop within the search window means no result at all, rather than a result without a
        // route.
        if (routeStop == null) {
            return null;
        }
        DTORouteVisitDate result = new DTORouteVisitDate();
        result.setRoute(routeStop.getRoute());
        // The search starts again from today, not from the date on which the stop was found.
        Date from = new Date(System.currentTimeMillis());
        // The loop stops at the first date found. If the stop is never the chosen one within
        // SEARCH_DAYS days, the result has a route but no visit date.
        for (int i = 0; i < SEARCH_DAYS && result.getVisitDate() == null; i++) {
            Date date = ABSDateUtils.getDatePlusDays(from, i);
            // The lookup is narrowed to the stop's route when it has one.
            RouteStop onDate = routeStopOn(date, customerID, deliveryPointID, routeStop.getRoute() == null ? -1 : routeStop.getRoute().getID(), plantID);
            // Only the same stop id counts, so a date on which another stop of the route wins the
            // ordering is skipped.
            if (onDate != null && onDate.getID() == routeStop.getID()) {
                result.setVisitDate(date);
            }
        }
        return result;
    }

    /** True when the customer is delivered on the date (a delivery day, open when asked, with an active route stop). */
    public boolean isCustomerVisited(java.util.Date visitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException {
        // visitDate must not be null.
        Date date = new Date(visitDate.getTime());
        // Searching from the date itself makes it a delivery day exactly when the next delivery
        // date is that same date, for any type of merchandise and without a department.
        Date next = getNextDeliveryDate(date, customerID, -1L, 0, checkNonBusinessDays, false);
        // The route stop test applies no delivery point, route or plant filter.
        return next != null && ABSDateUtils.compareSQLDates(next, date) == 0 && routeStopOn(date, customerID, -1, -1, -1) != null;
    }

    /** True when the customer is visited on the date, or has a stop on a route control of the date (of its week with weekCheck). */
    public boolean isCustomerVisitedOrHasMovedInStop(java.util.Date visitDate, long customerID, boolean checkNonBusinessDays, boolean weekCheck)
            throws ServerArchipelException {
        if (isCustomerVisited(visitDate, customerID, checkNonBusinessDays)) {
            return true;
        }
        Date date = new Date(visitDate.getTime());
        // With weekCheck, the range is the whole week: shifting by 1 - dayOfWeek gives the day
        // numbered 1, and six more days follow. For example, a date whose ABS day number is 3
        // starts the range two days earlier.
        Date from = weekCheck ? ABSDateUtils.getDatePlusDays(date, 1 - ABSDateUtils.getABSDayOfWeek(date)) : date;
        Date to = weekCheck ? ABSDateUtils.getDatePlusDays(from, 6) : date;
        // Counts the customer's STOP rows on route controls driven within the range, whatever the
        // delivery days say; between includes both ends.
        return DbUtils.queryLong(0, "select count(*) from STOP s, ROUTECONTROL rc where s.ROUTECONTROL_ID = rc.ROUTECONTROL_ID and s.CUSTOMER_LINK_ID = ?"
                + " and rc.DRIVINGDATE between ? and ?", customerID, from, to) > 0;
    }

    /** True when the scheme delivers in the week of the date (every frequency weeks from its offset week). */
    public boolean isDeliverySchemeActive(DeliveryScheme scheme, java.util.Date date) {
        // Only the week number within its year matters, and the year passed on is 0. For example,
        // with frequency 2 and offset 0, weeks 52 and 2 deliver, so the gap across the turn of the
        // year depends on how many weeks the year has.
        int week = ABSDateUtils.getWeekNumber(new Date(date.getTime()));
        return isWeekDeliveryWeek(0, week, scheme.getFrequency(), scheme.getOffsetWeek());
    }

    public boolean isDeliverySchemeActive(CustomerDeliverySchemePerWeek perWeek, java.util.Date date) throws ServerArchipelException {
        // Treats the record's own id as a delivery scheme id, and loads that scheme before its
        // frequency and offset week are read.
        DeliveryScheme scheme = new DeliveryScheme(perWeek.getID());
        pdDeliveryScheme.loadInfo(scheme);
        return isDeliverySchemeActive(scheme, date);
    }

    /** Per week of the year, the day numbers on which the customer (and department) is delivered by the line's delivery scheme. */
    public Map<Integer, List<Integer>> calculateVisitScheme(long customerID, long departmentID, int year, StandardDeliveryLine line, long languageID)
            throws ServerArchipelException {
        // A TreeMap gives callers the weeks in ascending order.
        Map<Integer, List<Integer>> result = new TreeMap<>();
        DeliveryScheme scheme = line.getDeliveryScheme();
        // A line without a scheme gives an empty map, not 52 empty weeks.
        if (scheme == null) {
            return result;
        }
        pdDeliveryScheme.loadInfo(scheme);
        // distinct and order by put each weekday into every week's list once, in ascending order.
        List<Long> dayNumbers = DbUtils.queryLongs("select distinct d.DAYNUMBER from CUSTOMERDELIVERYSCHEME cds, DAY d where cds.DAY_ID = d.DAY_ID"
                + " and cds.CUSTOMER_ID = ? and cds.DELIVERYSCHEME_ID = ? and cds.ACTIVE = 'Y' order by d.DAYNUMBER", customerID, scheme.getID());
        List<Day> departmentDays = departmentID > 0 ? pdDepartment.loadDeliveryDays(departmentID) : List.of();
        // Only weeks 1 to 52 are produced, so a week 53 never appears. Weeks that are not delivery
        // weeks still get an entry, with an empty list.
        for (int week = 1; week <= 52; week++) {
            List<Integer> days = new ArrayList<>();
            if (isWeekDeliveryWeek(year, week, scheme.getFrequency(), scheme.getOffsetWeek())) {
                for (long dayNumber : dayNumbers) {
                    // A weekday of the scheme is kept only when the department, if there is one,
                    // is delivered that weekday. Closed days are not considered here.
                    if (departmentDays.isEmpty() || departmentDays.stream().anyMatch(d -> d.getDayNumber() == dayNumber)) {
                        days.add((int) dayNumber);
                    }
                }
            }
            result.put(week, days);
        }
        return result;
    }

    /** Adds to the week table (week number -> amount) the line's amounts per day for the days of each week on which it is delivered. */
    public Hashtable getDeliveredAmountsPerWeek(int year, StandardDeliveryLine line, boolean onlyActive, long customerID, boolean checkDepartment,
            Hashtable weekAmounts) throws ServerArchipelException {
        // Adds into the caller's table when one is given, so the amounts of several lines can be
        // summed into one table; that same table is returned.
        Hashtable<Integer, Integer> result = weekAmounts == null ? new Hashtable<>() : weekAmounts;
        // The department filter applies only with checkDepartment and when the line's distribution
        // point has a department; otherwise -1 turns the filter off.
        long departmentID = checkDepartment && line.getProductListPerDistrPoint() != null && line.getProductListPerDistrPoint().getDistributionPoint() != null
                && line.getProductListPerDistrPoint().getDistributionPoint().getDepartment() != null
                ? line.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID() : -1;
        // For each week, sums the line's amounts for the weekdays delivered that week. For
        // example, amounts of 5 on day 1 and 3 on day 4, in a week delivering days 1 and 4, add 8
        // for that week.
        for (Map.Entry<Integer, List<Integer>> week : calculateVisitScheme(customerID, departmentID, year, line, -1).entrySet()) {
            int amount = 0;
            for (AmountPerDay perDay : line.getAllAmounts()) {
                if (week.getValue().contains(perDay.getDayNumber())) {
                    amount += perDay.getAmount();
                }
            }
            // A week whose total is 0 gets no entry, so a missing key means nothing was delivered.
            if (amount != 0) {
                // merge adds to any amount the table already holds for that week.
                result.merge(week.getKey(), amount, Integer::sum);
            }
        }
        return result;
    }

    /** True when the week is a delivery week of a scheme that delivers every frequency weeks, starting at the offset week. */
    public boolean isWeekDeliveryWeek(int year, int week, int frequency, int offsetWeek) {
        // year is not used. A frequency of 0 or 1 means every week; otherwise a week delivers when
        // week - offsetWeek is a multiple of frequency. For example, with frequency 3 and offset
        // 5, weeks 2, 5 and 8 deliver.
        return frequency <= 1 || Math.floorMod(week - offsetWeek, frequency) == 0;
    }
}
